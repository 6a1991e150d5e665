/*
 * Combines a user's tokens and their expiry values, profile fields, friendship flags and search
 * settings, which Gson reads from JSON through each field's SerializedName key.
 */
package com.example.dkchat.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter is defaulted, so Kotlin adds a no-argument constructor, and JSON keys that are
 * absent keep these values: empty strings, 0, false, or null for remarkName, remark and
 * deviceInfo.
 */
data class UserInfo(
    @SerializedName("account")
    val account: String = "",
    
    @SerializedName("imToken")
    val imToken: String = "",
    
    @SerializedName("imTokenExpires")
    val imTokenExpires: Long = 0L,
    
    @SerializedName("jwtExpiresAtForDay")
    val jwtExpiresAtForDay: Int = 0,
    
    @SerializedName("token")
    val token: String = "",
    
    @SerializedName("username")
    val username: String = "",
    
    @SerializedName("inUser1Friends")
    val inUser1Friends: Boolean = false,
    
    @SerializedName("friendshipStatus")
    val friendshipStatus: Boolean = false,
    
    @SerializedName("phoneNumber")
    val phoneNumber: String = "",
    
    @SerializedName("faceURL")
    val faceURL: String = "",
    
    @SerializedName("enableAccountSearch")
    val enableAccountSearch: Boolean = false,
    
    @SerializedName("enablePhoneSearch")
    val enablePhoneSearch: Boolean = false,
    
    @SerializedName("remarkName")
    val remarkName: String? = null,
    
    @SerializedName("remark")
    val remark: String? = null,
    
    @SerializedName("deviceInfo")
    val deviceInfo: DeviceInfo? = null
)
