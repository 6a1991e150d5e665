package com.example.dkchat.network

/**
 * 机器人信息响应。
 */
data class DkclawInfoData(
    val hasRobot: Boolean? = false,
    val robot: DkclawRobotData? = null
)
