/*
 * Friend list response with the same fields as BaseResponse, but with no defaults and a payload
 * that cannot be null.
 */
package com.example.dkchat.model

data class FriendListResponse(
    val code: Int,
    val msg: String,
    val data: FriendListData,
    val count: Int,
    val dateTime: String
)
