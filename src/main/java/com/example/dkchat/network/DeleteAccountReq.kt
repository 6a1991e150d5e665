package com.example.dkchat.network

/**
 * 注销用户请求
 */
data class DeleteAccountReq(
    val smsCode: String,
    val confirmText: String
)
