/*
 * Serializable bundle of check-in, notification, encouragement and food data, nesting emergency
 * contacts and recent foods.
 */
package com.example.dkchat.network

import java.io.Serializable

/**
 * Every field defaults to null, so an absent value differs from false, zero or empty.
 */
data class DayKeepIndexData(
    val totalCheckIns: Long? = null,
    val hasCheckedIn: Boolean? = null,
    val enableDayKeep: Boolean? = null,

    val emergencyContact: List<DayKeepEmergencyContact>? = null,

    val enableSmsNotify: Boolean? = null,
    val enablePhoneNotify: Boolean? = null,

    val notifyAfterDays: Int? = null,
    val encouragementList: List<String>? = null,

    val foodList: List<String>? = null,
    val foodTop3: List<String>? = null,
    val todayFood: String? = null,
    val recentFoods: List<RecentFoodItem>? = null
) : Serializable
