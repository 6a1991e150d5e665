/*
 * Only userId is required; gender defaults to 0 and the other fields default to null.
 */
package com.example.dkchat.network

data class NearbyUser(
    val userId: Long,
    val name: String? = null,
    val faceUrl: String? = null,
    val gender: Int? = 0,
    val distance: Double? = null,
)
