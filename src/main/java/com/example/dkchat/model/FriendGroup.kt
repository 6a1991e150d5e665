/*
 * Pairs one letter with the list of friends filed under it.
 */
package com.example.dkchat.model

data class FriendGroup(
    val letter: String,
    val friends: List<Friend>
)
