package com.example.dkchat.network

/**
 * 检查更新响应
 */
data class CheckVersionData(
    val hasUpdate: Boolean,
    val forceUpdate: Boolean,
    val downloadUrl: String,
    val updateLog: String,
    val latestVersion: String
)
