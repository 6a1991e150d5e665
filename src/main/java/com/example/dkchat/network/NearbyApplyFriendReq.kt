/*
 * Pairs a required toUserId with an optional remark that defaults to null.
 */
package com.example.dkchat.network

data class NearbyApplyFriendReq(
    val toUserId: Long,
    val remark: String? = null,
)
