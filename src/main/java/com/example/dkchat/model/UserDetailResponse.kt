/*
 * Holds a user's profile and search flags, which Gson reads from JSON using each field's
 * SerializedName key.
 */
package com.example.dkchat.model

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so absent keys yield empty strings, false or null.
 */
data class UserDetailResponse(
    @SerializedName("account")
    val account: String = "",
    
    @SerializedName("username")
    val username: String = "",
    
    @SerializedName("phoneNumber")
    val phoneNumber: String = "",
    
    @SerializedName("faceURL")
    val faceURL: String = "",
    
    @SerializedName("enableAccountSearch")
    val enableAccountSearch: Boolean = false,
    
    @SerializedName("enablePhoneSearch")
    val enablePhoneSearch: Boolean = false,
    
    @SerializedName("deviceInfo")
    val deviceInfo: DeviceInfo? = null
)
