package com.example.dkchat.network

/**
 * 手机号检查请求，JSON 键为属性名 phoneNumber
 */
data class CheckPhoneReq(
    val phoneNumber: String
)
