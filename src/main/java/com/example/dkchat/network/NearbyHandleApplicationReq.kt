/*
 * Pairs a required applicationId with a required approve flag, neither of them defaulted.
 */
package com.example.dkchat.network

data class NearbyHandleApplicationReq(
    val applicationId: Long,
    val approve: Boolean,
)
