package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

/**
 * 自定义表情信息
 */
data class CustomEmoji(
    @SerializedName("id")
    val id: Int, // 表情ID
    @SerializedName("sort")
    val sort: Int, // 排序值
    @SerializedName("url")
    val url: String, // 表情图片 URL
    @SerializedName("ex")
    val ex: String? = null // 额外信息
)
