package com.example.dkchat.network

/**
 * 更新 AI 服务设置请求体
 */
data class AiUpdateSettingsReq(
    val enableSearch: Boolean? = null,
    val enableTts: Boolean? = null,
    val dashscopeApiKey: String? = null
)
