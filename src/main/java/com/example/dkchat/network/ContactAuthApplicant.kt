package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

// 申请人信息（可选数据）
data class ContactAuthApplicant(
    @SerializedName("Name") val name: String?,
    @SerializedName("FaceURL") val faceUrl: String?,
    @SerializedName("Account") val account: String?
)
