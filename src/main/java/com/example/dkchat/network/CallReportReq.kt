package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

/**
 * 通话上报请求体
 */
data class CallReportReq(
    @SerializedName("call_id") val callId: String,
    @SerializedName("action") val action: String,
    @SerializedName("call_type") val callType: String? = null,
    @SerializedName("caller_id") val callerId: String? = null,
    @SerializedName("receiver_id") val receiverId: String? = null
)
