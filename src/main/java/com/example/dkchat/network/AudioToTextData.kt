package com.example.dkchat.network

/**
 * 语音转文字响应数据
 */
data class AudioToTextData(
    val text: String? = null
)
