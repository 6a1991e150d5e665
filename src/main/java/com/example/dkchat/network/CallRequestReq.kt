/*
 * Call request body of three required strings, serialized under the same camelCase key names.
 */
package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

data class CallRequestReq(
    @SerializedName("callerId") val callerId: String,
    @SerializedName("receiverId") val receiverId: String,
    @SerializedName("callType") val callType: String
)
