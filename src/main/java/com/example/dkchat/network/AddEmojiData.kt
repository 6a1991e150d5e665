package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

/**
 * 添加表情结果（data 对象）
 */
data class AddEmojiData(
    @SerializedName("id") val id: Int,
    @SerializedName("sort") val sort: Int,
    @SerializedName("url") val url: String
)
