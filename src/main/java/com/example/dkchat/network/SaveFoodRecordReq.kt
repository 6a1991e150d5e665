/*
 * Holds the one required, non-null food name that a save request carries.
 */
package com.example.dkchat.network

data class SaveFoodRecordReq(
    val foodName: String
)
