/*
 * Bundles a client status code, current page and Long timestamp.
 */
package com.example.dkchat.network

data class ReportClientStatusReq(
    val clientStatus: Int,
    val currentPage: String,
    val timestamp: Long
)
