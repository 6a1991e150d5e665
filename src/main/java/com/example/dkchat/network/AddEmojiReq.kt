package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

/**
 * 添加自定义表情请求体
 */
data class AddEmojiReq(
    @SerializedName("emojiUrl") val emojiUrl: String,
    @SerializedName("ex") val ex: String? = null
)
