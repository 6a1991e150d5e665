/*
 * Holds FavoriteItem entries under JSON key "favorites"; the list may be null.
 */
package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

data class FavoriteListData(
    @SerializedName("favorites") val favorites: List<FavoriteItem>? = null
)
