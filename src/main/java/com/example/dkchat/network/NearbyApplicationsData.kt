/*
 * Wraps a nullable list of NearbyApplication records that defaults to null.
 */
package com.example.dkchat.network

data class NearbyApplicationsData(
    val list: List<NearbyApplication>? = null,
)
