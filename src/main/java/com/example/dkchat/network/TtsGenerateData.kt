/*
 * Accepts an audio location under three alternative JSON keys and a duration under four, each
 * nullable, so any key missing from the payload leaves its field null.
 */
package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

/**
 * Nothing here chooses among the URL or duration fields, so readers must check each.
 */
data class TtsGenerateData(
    @SerializedName("audioUrl") val audioUrl: String? = null,
    @SerializedName("audio_url") val audioUrlSnake: String? = null,
    @SerializedName("url") val url: String? = null,
    val duration: Long? = null,
    @SerializedName("duration_ms") val durationMs: Long? = null,
    @SerializedName("durationSeconds") val durationSeconds: Long? = null,
    @SerializedName("duration_sec") val durationSec: Long? = null,
)
