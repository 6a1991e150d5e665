/*
 * Request body holding one required, non-null audio URL string.
 */
package com.example.dkchat.network

data class AudioToTextReq(
    val audioUrl: String
)
