/*
 * Requests more group members when the user scrolls down to the end of the member list. The
 * listener holds the same shared refs, lists and views as the loader and passes them unchanged to
 * loadMemberPage.
 */
package com.example.dkchat

import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.openim.android.sdk.models.GroupMembersInfo

import kotlin.jvm.internal.Ref

// ================= 分页加载成员 =================
        class ScrollLoadListener(
            private val adapter: GroupMemberAdapter,
            private val isLoadingPage: Ref.BooleanRef,
            private val noMore: Ref.BooleanRef,
            private val activity: ChatActivity,
            private val progressLoading: ProgressBar,
            private val offset: Ref.IntRef,
            private val pageSize: Int,
            private val allMembers: MutableList<GroupMembersInfo>,
            private val includeSelf: Boolean,
            private val editSearch: EditText,
            private val displayMembers: MutableList<GroupMembersInfo>,
            private val textEmpty: TextView
        ) : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls count; upward scrolls and events with dy of 0 are ignored.
                if (dy > 0) {
                    // This cast requires the RecyclerView to use a LinearLayoutManager; any other
                    // manager throws ClassCastException.
                    val lm = rv.layoutManager as LinearLayoutManager
                    // With 20 items, a last visible position of 19 satisfies 19 >= 19 and triggers
                    // a load.
                    if (lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                        loadMemberPage(isLoadingPage, noMore, activity, progressLoading, offset, pageSize, allMembers, includeSelf, editSearch, displayMembers, textEmpty, adapter)
                    }
                }
            }
        }
