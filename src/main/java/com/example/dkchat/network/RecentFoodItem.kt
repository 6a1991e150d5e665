/*
 * Holds a recent food entry read from capitalized JSON keys, with every field nullable.
 */
package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * It implements Serializable, so Java serialization can write it and every field must stay a
 * serializable type.
 */
data class RecentFoodItem(
    @SerializedName("ID") val id: Int? = null,
    @SerializedName("UserID") val userId: Int? = null,
    @SerializedName("FoodName") val foodName: String? = null,
    @SerializedName("Date") val date: String? = null
) : Serializable
