/*
 * Phone-and-SMS-code login fields; Gson writes appVersion under the JSON key app_version.
 */
package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

data class PhoneLoginReq(
    val phoneNumber: String,
    val smsCode: String,
    val platformID: Int,
    @SerializedName("app_version") val appVersion: String,
)
