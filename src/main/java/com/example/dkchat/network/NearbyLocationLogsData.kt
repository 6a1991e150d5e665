/*
 * Wraps a nullable list of NearbyLocationLog entries that defaults to null.
 */
package com.example.dkchat.network

data class NearbyLocationLogsData(
    val list: List<NearbyLocationLog>? = null,
)
