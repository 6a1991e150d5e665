/*
 * Holds one report record as read back, with the type and the status each carried both as a number
 * and as text, plus the handler's reply and note.
 */
package com.example.dkchat.network

/**
 * Every field is nullable and defaults to null, so an instance can be built with any subset of
 * values set.
 */
data class ReportRecordData(
    val id: Long? = null,
    val reportType: Int? = null,
    val reportTypeText: String? = null,
    val targetUserId: String? = null,
    val targetGroupId: String? = null,
    val messageContent: String? = null,
    val description: String? = null,
    val imageUrls: List<String>? = null,
    val status: Int? = null,
    val statusText: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val handlerReply: String? = null,
    val processNote: String? = null,
    val processedAt: String? = null
)
