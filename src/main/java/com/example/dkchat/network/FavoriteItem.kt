/*
 * One favorite entry; each Gson JSON key matches its property name, defaulting to null.
 */
package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

data class FavoriteItem(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("message") val message: String? = null,
    @SerializedName("createdAt") val createdAt: String? = null
)
