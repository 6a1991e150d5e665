package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

/**
 * 收藏表情列表响应
 */
data class CustomEmojiListResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("msg")
    val msg: String,
    @SerializedName("data")
    val data: CustomEmojiListData,
    @SerializedName("count")
    val count: Int,
    @SerializedName("dateTime")
    val dateTime: String
)
