/*
 * Result of creating a QR code; every field may be null.
 */
package com.example.dkchat.network

data class DkclawQrCreateData(
    val qrCode: String? = null,
    val expiresAt: String? = null,
    val expireInSeconds: Int? = null,
    val status: String? = null
)
