package com.example.dkchat.forward

/**
 * 头像信息
 */
data class AvatarInfo(
    val faceURL: String?,
    val showName: String,
    val userID: String
)
