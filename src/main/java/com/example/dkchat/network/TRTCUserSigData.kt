/*
 * Groups an account string with an integer sdkappid and a userSig string.
 */
package com.example.dkchat.network

data class TRTCUserSigData(
    val account: String,
    val sdkappid: Int,
    val userSig: String
)
