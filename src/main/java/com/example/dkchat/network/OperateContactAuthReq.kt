/*
 * Pairs a required authID with an integer status; neither field may be null.
 */
package com.example.dkchat.network

data class OperateContactAuthReq(
    val authID: Long,
    val status: Int
)
