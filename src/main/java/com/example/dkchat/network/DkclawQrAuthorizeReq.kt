package com.example.dkchat.network

/**
 * 扫码授权请求。
 */
data class DkclawQrAuthorizeReq(
    val qrCode: String
)
