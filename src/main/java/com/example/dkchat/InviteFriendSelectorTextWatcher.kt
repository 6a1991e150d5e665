/*
 * Re-filters the invite picker on every edit of the search box. Only afterTextChanged acts,
 * passing the whole current text as the query, with null treated as an empty query. Each edit
 * therefore triggers one filter pass over the allFriends list this watcher was given.
 */
package com.example.dkchat

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.example.dkchat.model.Friend

class InviteFriendSelectorTextWatcher(
    private val displayFriends: List<Friend>,
    private val allFriends: List<Friend>,
    private val textEmpty: TextView,
    private val adapter: InviteFriendAdapter,
    private val existingMemberIds: Set<String>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        showInviteFriendSelectorApplyFilter(
            displayFriends, allFriends, textEmpty, adapter,
            existingMemberIds, s?.toString() ?: ""
        )
    }
}
