/*
 * A favorite message whose three fields are all required and non-null.
 */
package com.example.dkchat.network

data class FavoriteMessageData(
    val createdAt: String,
    val id: Int,
    val message: String
)
