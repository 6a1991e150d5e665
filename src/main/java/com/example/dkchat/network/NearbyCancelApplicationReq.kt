/*
 * Carries a single required applicationId, with no defaults or other fields.
 */
package com.example.dkchat.network

data class NearbyCancelApplicationReq(
    val applicationId: Long,
)
