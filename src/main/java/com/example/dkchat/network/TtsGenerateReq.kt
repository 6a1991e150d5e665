/*
 * Holds the required text plus optional voice and format strings, which default to null.
 */
package com.example.dkchat.network

data class TtsGenerateReq(
    val text: String,
    val voice: String? = null,
    val format: String? = null
)
