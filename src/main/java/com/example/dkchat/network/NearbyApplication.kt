/*
 * Immutable record in which only id is required; gender defaults to 0 and every other field
 * defaults to null.
 */
package com.example.dkchat.network

data class NearbyApplication(
    val id: Long,
    val fromUserId: Long? = null,
    val toUserId: Long? = null,
    val name: String? = null,
    val faceUrl: String? = null,
    val gender: Int? = 0,
    val remark: String? = null,
    val status: Int? = null,
    val statusText: String? = null,
    val createdAt: String? = null,
)
