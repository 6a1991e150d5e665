/*
 * Carries only a nullable gender, which defaults to 0 when it is not passed.
 */
package com.example.dkchat.network

data class NearbyUserDetailData(
    val gender: Int? = 0,
)
