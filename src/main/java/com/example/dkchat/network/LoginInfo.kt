/*
 * Carries a login result's token and user ID, both of which may be null.
 */
package com.example.dkchat.network

data class LoginInfo(
    val token: String?,
    val userID: String?
)
