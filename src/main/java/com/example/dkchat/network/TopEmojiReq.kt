/*
 * Wraps one integer id, which Gson reads and writes under the JSON key "id".
 */
package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

data class TopEmojiReq(
    @SerializedName("id") val id: Int
)
