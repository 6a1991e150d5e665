package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

/**
 * 删除表情请求
 */
data class DeleteEmojiReq(
    @SerializedName("id")
    val id: Int // 表情ID
)
