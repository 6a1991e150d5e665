/*
 * Serializable name and phone of an emergency contact, with optional status.
 */
package com.example.dkchat.network

import java.io.Serializable

data class DayKeepEmergencyContact(
    val name: String,
    val phone: String,
    val status: Int? = null
) : Serializable
