/*
 * Registration fields; deviceToken is null unless the caller supplies one.
 */
package com.example.dkchat.network

data class RegisterReq(
    val username: String,
    val password: String,
    val phone: String,
    val verificationCode: String,
    val platformID: Int,
    val deviceToken: String? = null
)
