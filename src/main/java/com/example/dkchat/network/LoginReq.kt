package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

// --- 数据模型  ---

/**
 * 登录请求参数
 */
data class LoginReq(
    val account: String,
    val password: String,
    val platformID: Int,
    @SerializedName("app_version")
    val appVersion: String
)
