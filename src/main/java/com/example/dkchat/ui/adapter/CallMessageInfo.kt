/*
 * Holds a call message's description, call type and call event as strings.
 */
package com.example.dkchat.ui.adapter

internal data class CallMessageInfo(
    val description: String,
    val callType: String,
    val callEvent: String
)
