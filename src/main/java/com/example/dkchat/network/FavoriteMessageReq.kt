package com.example.dkchat.network

/**
 * 收藏消息请求，message 为消息内容的 JSON 字符串
 */
data class FavoriteMessageReq(
    val message: String
)
