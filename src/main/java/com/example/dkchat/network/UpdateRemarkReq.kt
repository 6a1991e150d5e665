/*
 * Pairs a friendAccount with a remarkName; both are required non-null strings.
 */
package com.example.dkchat.network

data class UpdateRemarkReq(
    val friendAccount: String,
    val remarkName: String
)
