/*
 * Update request; each field is optional and defaults to null.
 */
package com.example.dkchat.network

data class DkclawUpdateReq(
    val username: String? = null,
    val faceURL: String? = null,
    val gender: Int? = null
)
