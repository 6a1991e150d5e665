package com.example.dkchat.network

/**
 * 附近的人：上报当前位置
 */
data class NearbyLocationReq(
    val latitude: Double,
    val longitude: Double
)
