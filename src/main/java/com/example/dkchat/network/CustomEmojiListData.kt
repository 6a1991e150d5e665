package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

/**
 * 收藏列表 data
 */
data class CustomEmojiListData(
    @SerializedName("emojis")
    val emojis: List<CustomEmoji>
)
