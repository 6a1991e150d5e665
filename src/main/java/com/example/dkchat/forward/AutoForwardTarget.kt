/*
 * Holds one destination as a nullable user ID and a nullable group ID.
 */
package com.example.dkchat.forward

data class AutoForwardTarget(
        val userID: String?,
        val groupID: String?) {
}
