/*
 * Holds one user's profile, search settings and friendship flags as a plain value type.
 */
package com.example.dkchat.network

/**
 * Every property has a default, so the class also has a no-argument constructor; only remarkName
 * may be null.
 */
data class GetUserInfoData(
    val selfAccount: String = "",
    val enablePhoneSearch: Boolean = false,
    val enableAccountSearch: Boolean = false,
    val username: String = "",
    val account: String = "",
    val faceURL: String = "",
    val userType: Int = 1,
    val remarkName: String? = null,  // 备注名称，有时不存在
    val friendshipStatus: Boolean = false,
    val inUser1Friends: Boolean = false,
    val inUser2Friends: Boolean = false
)
