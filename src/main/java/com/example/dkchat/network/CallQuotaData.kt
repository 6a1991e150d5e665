package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

/**
 * 通话额度数据（data 对象）
 */
data class CallQuotaData(
    @SerializedName("today_remaining_counts") val todayRemainingCounts: Int,
    @SerializedName("today_remaining_minutes") val todayRemainingMinutes: Int,
    @SerializedName("can_call_today") val canCallToday: Boolean,
    @SerializedName("need_upgrade_for_call") val needUpgradeForCall: Boolean? = false
)
