/*
 * Immutable friend profile record; only userType has a default, 1, when omitted.
 */
package com.example.dkchat.model

data class FriendUser(
    val userID: String,
    val nickname: String,
    val faceURL: String,
    val ex: String,
    val createTime: Long,
    val appMangerLevel: Int,
    val globalRecvMsgOpt: Int,
    val remarkName: String,
    val userType: Int = 1
)
