/*
 * Friend relation as seen from ownerUserID, with the friend's own details held in friendUser.
 */
package com.example.dkchat.model

data class Friend(
    val ownerUserID: String,
    val remark: String,
    val createTime: Long,
    val addSource: Int,
    val operatorUserID: String,
    val ex: String,
    val friendUser: FriendUser
)
