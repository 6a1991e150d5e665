/*
 * Call report result whose fields are both nullable; consumedMinutes is read from the
 * consumed_minutes JSON key.
 */
package com.example.dkchat.network

import com.google.gson.annotations.SerializedName

data class CallReportData(
    val duration: Int? = null,
    @SerializedName("consumed_minutes") val consumedMinutes: Int? = null
)
