/*
 * Pairs an integer platformID with a non-null deviceToken string.
 */
package com.example.dkchat.network

data class UpdateDeviceTokenReq(
    val platformID: Int,
    val deviceToken: String
)
