package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

// 认证记录条目
data class ContactAuthItem(
    @SerializedName("ID") val id: Long,
    @SerializedName("ApplicantID") val applicantId: Long,
    @SerializedName("ContactPhone") val contactPhone: String?,
    @SerializedName("Status") val status: Int,
    @SerializedName("UpdatedAt") val updatedAt: String?,
    @SerializedName("Applicant") val applicant: ContactAuthApplicant?
)
