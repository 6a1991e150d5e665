package com.example.dkchat.network

// 机器人资料
data class DkclawRobotData(
    val id: Long? = null,
    val username: String? = null,
    val account: String? = null,
    val faceURL: String? = null,
    val gender: Int? = 2
)
