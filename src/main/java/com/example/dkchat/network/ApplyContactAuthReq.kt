package com.example.dkchat.network

// 申请联络人认证
data class ApplyContactAuthReq(
    val contactPhone: String
)
