/*
 * Refilters the member list whenever the search box changes. Only afterTextChanged does work: it
 * passes the full current text to applyMemberFilter, or an empty string when the text is null.
 */
package com.example.dkchat

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

import io.openim.android.sdk.models.GroupMembersInfo

// 搜索过滤
        class SearchTextWatcher(

            private val displayMembers: MutableList<GroupMembersInfo>,
            private val allMembers: MutableList<GroupMembersInfo>,
            private val textEmpty: TextView,

            private val adapter: GroupMemberAdapter
        ) : TextWatcher {
            /**
             * The before and during callbacks do nothing; filtering waits for the finished edit.
             */
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString().orEmpty()
                applyMemberFilter(displayMembers, allMembers, textEmpty, adapter, query)
            }
        }
