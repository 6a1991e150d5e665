/*
 * A friend list together with a total that is stored separately from the list's size.
 */
package com.example.dkchat.model

data class FriendListData(
    val friends: List<Friend>,
    val total: Int
)
