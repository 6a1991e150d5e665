/*
 * Re-runs the friend filter after every edit of the search box. It passes the whole text, or an
 * empty string for null, to applyFilter with both lists, the empty view and the adapter. The other
 * two TextWatcher callbacks do nothing.
 */
package com.example.dkchat

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.example.dkchat.model.Friend

class FriendSearchWatcher(
    private val displayFriends: MutableList<Friend>,
    private val allFriends: MutableList<Friend>,
    private val textEmpty: TextView,
    private val adapter: PeerFriendAdapter,
) : TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) {
    }

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) {
    }

    override fun afterTextChanged(s: Editable?) {
        // 统一过滤逻辑
        applyFilter(
            displayFriends,
            allFriends,
            textEmpty,
            adapter,
            s?.toString().orEmpty()
        )
    }
}
