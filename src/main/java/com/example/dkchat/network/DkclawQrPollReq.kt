/*
 * Request carrying the QR code to poll; the code is required.
 */
package com.example.dkchat.network

data class DkclawQrPollReq(
    val qrCode: String
)
