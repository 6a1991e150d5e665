/*
 * Poll result for a QR code; every field defaults to null.
 */
package com.example.dkchat.network

data class DkclawQrPollData(
    val valid: Boolean? = null,
    val authorized: Boolean? = null,
    val status: String? = null,
    val expiresAt: String? = null,
    val assistantToken: String? = null
)
