/*
 * Refilters the transfer-owner member list after every edit of the search box. It does this by
 * passing the current text to the same refillDisplay step that the friends-list callback uses.
 */
package com.example.dkchat

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import io.openim.android.sdk.models.GroupMembersInfo

class TransferOwnerSearchWatcher(
    private val displayMembers: MutableList<GroupMembersInfo>,
    private val allMembers: List<GroupMembersInfo>,
    private val textEmpty: TextView,
    private val adapter: TransferOwnerAdapter
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Uses the whole edited text rather than the changed range. A null Editable is turned into an
     * empty query.
     */
    override fun afterTextChanged(s: Editable?) {
        ConversationSettingsActivity.refillDisplay(
            displayMembers,
            allMembers,
            textEmpty,
            adapter,
            s?.toString().orEmpty()
        )
    }
}
