package com.example.dkchat.network

/**
 * 统一响应包装类。
 * 用于承载后端返回的通用结构，字段以 data 携带业务载荷。
 */
data class BaseResponse<T>(
    val code: Int?,
    val msg: String?,
    val data: T,
    val count: Int?,
    val dateTime: String?
)
