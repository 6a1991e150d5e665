/*
 * Holds one food record decoded from JSON with capitalized keys such as "FoodName".
 */
package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so a key missing from the JSON leaves its field null.
 */
data class DayKeepRecordItem(
    @SerializedName("ID") val id: Long? = null,
    @SerializedName("UserID") val userId: Long? = null,
    @SerializedName("CreatedAt") val createdAt: String? = null,
    @SerializedName("Date") val date: String? = null,
    @SerializedName("FoodName") val foodName: String? = null
)
