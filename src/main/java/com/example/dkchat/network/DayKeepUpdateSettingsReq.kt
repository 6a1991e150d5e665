/*
 * Holds the update fields for enable flags, emergency contacts, SMS and phone notification, and
 * the day count; each defaults to null.
 */
package com.example.dkchat.network

data class DayKeepUpdateSettingsReq(
    val enableDayKeep: Boolean? = null,
    val emergencyContact: List<DayKeepEmergencyContact>? = null,
    val enableSmsNotify: Boolean? = null,
    val enablePhoneNotify: Boolean? = null,
    val notifyAfterDays: Int? = null
)
