package com.example.dkchat.network

/**
 * 检查更新请求
 */
data class CheckVersionReq(
    val platform: String,
    val version: String
)
