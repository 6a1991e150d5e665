package com.example.dkchat.network

/**
 * 创建机器人请求。
 */
data class DkclawCreateReq(
    val username: String,
    val faceURL: String,
    val gender: Int
)
