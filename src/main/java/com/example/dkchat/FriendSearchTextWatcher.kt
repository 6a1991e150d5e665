/*
 * Filters the friend picker again after each edit to the search field.
 */
package com.example.dkchat

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

import com.example.dkchat.model.Friend

class FriendSearchTextWatcher(
    private val displayFriends: MutableList<Friend>,
    private val allFriends: MutableList<Friend>,
    private val textEmpty: TextView,
    private val adapter: FriendSelectorAdapter
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {} // 文本变化前回调，不处理
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {} // 文本变化中回调，不处理
    override fun afterTextChanged(s: Editable?) {
        // A null Editable is treated as an empty query.
        applyFriendFilter(displayFriends, allFriends, textEmpty, adapter, s?.toString() ?: "") // 应用好友过滤
    }
}
