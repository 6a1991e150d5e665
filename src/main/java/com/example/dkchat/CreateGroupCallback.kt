/*
 * Callback that passes a group name and avatar URL, plus the captured user IDs, to createGroup.
 */
package com.example.dkchat

internal class CreateGroupCallback(
    private val fragment: ConversationFragment,
    private val selectedUserIds: List<String>
) : Function2<String, String?, Unit> {
    override fun invoke(groupName: String, avatarUrl: String?) {
        fragment.createGroup(selectedUserIds, groupName, avatarUrl)
    }
}
