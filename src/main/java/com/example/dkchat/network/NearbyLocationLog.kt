/*
 * One entry with a required id, latitude and longitude; createdAt may be null.
 */
package com.example.dkchat.network

data class NearbyLocationLog(
    val id: Long,
    val latitude: Double,
    val longitude: Double,
    val createdAt: String? = null,
)
