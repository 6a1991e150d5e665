package com.example.dkchat.model

import com.google.gson.annotations.SerializedName

/**
 * 设备信息实体
 */
data class DeviceInfo(
    @SerializedName("appVersion")
    val appVersion: String = "",
    @SerializedName("deviceBrand")
    val deviceBrand: String = "",
    @SerializedName("deviceModel")
    val deviceModel: String = "",
    @SerializedName("deviceSystemVersion")
    val deviceSystemVersion: String = "",
    @SerializedName("deviceVersion")
    val deviceVersion: String = "",
    @SerializedName("lastIP")
    val lastIP: String = ""
)
