package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

/**
 * 表情列表数据
 */
data class OfficialEmojiListData(
    @SerializedName("emojis") val emojis: List<OfficialEmoji> = emptyList(),
    @SerializedName("total") val total: Int = 0
)
