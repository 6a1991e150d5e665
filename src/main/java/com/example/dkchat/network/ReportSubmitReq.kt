/*
 * Carries a new report: only type and description are required, while images and target fields
 * default to null.
 */
package com.example.dkchat.network

data class ReportSubmitReq(
    val reportType: Int,
    val description: String,
    val imageUrls: List<String>? = null,
    val targetUserId: String? = null,
    val messageContent: String? = null,
    val targetGroupId: String? = null
)
