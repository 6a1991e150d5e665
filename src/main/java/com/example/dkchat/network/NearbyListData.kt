/*
 * Wraps a nullable list of NearbyUser entries that defaults to null.
 */
package com.example.dkchat.network

data class NearbyListData(
    val list: List<NearbyUser>? = null,
)
