/*
 * Wraps AiChatActivity.showDeleteDialog as an (Int) -> Unit callback taking a position.
 */
package com.example.dkchat

internal class ShowDeleteDialog(
    private val activity: AiChatActivity
) : (Int) -> Unit {
    override fun invoke(position: Int) {
        activity.showDeleteDialog(position)
    }
}
