/*
 * Generic response wrapper whose fields all have defaults, so an instance can be built with no
 * arguments and a null payload.
 */
package com.example.dkchat.model

data class BaseResponse<T>(
    val code: Int = 0,
    val msg: String = "",
    val data: T? = null,
    val count: Int = 0,
    val dateTime: String = ""
)
