package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

/**
 * 表情搜索数据
 */
data class OfficialEmojiSearchData(
    @SerializedName("emojis") val emojis: List<OfficialEmoji> = emptyList()
)
