/*
 * Handles the result of a group member fetch. Success and error both clear the shared loading flag
 * and hide the spinner. On success, the whole result replaces allMembers and noMore is set. The
 * current user is left out when includeSelf is false. The current search text is then reapplied so
 * displayMembers and the adapter reflect the new data.
 */
package com.example.dkchat

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupMembersInfo

import kotlin.jvm.internal.Ref

class MemberPageCallback(
            private val isLoadingPage: Ref.BooleanRef,
            private val progressLoading: ProgressBar,
            private val activity: ChatActivity,
            private val noMore: Ref.BooleanRef,
            private val allMembers: MutableList<GroupMembersInfo>,
            private val includeSelf: Boolean,
            private val editSearch: EditText,
            private val displayMembers: MutableList<GroupMembersInfo>,
            private val textEmpty: TextView,

            private val adapter: GroupMemberAdapter
        ) : OnBase<List<GroupMembersInfo>> {
            /**
             * On error only the loading state is reset; allMembers, displayMembers and noMore stay
             * as they were.
             */
            override fun onError(code: Int, error: String?) {
                isLoadingPage.element = false
                progressLoading.visibility = View.GONE
                ToastUtils.showToast(activity, "加载成员失败: $error", 0)
            }

            override fun onSuccess(data: List<GroupMembersInfo>) {
                isLoadingPage.element = false
                progressLoading.visibility = View.GONE
                // 本次拉取完成，全量获取，无需再翻页
                noMore.element = true
                // Clearing first makes each result replace the list, so repeated successes do not
                // duplicate members.
                allMembers.clear()
                val currentUser = UserManager.getCurrentUser(activity)
                val selfId = currentUser?.account ?: ""
                // With includeSelf false and account "alice", members whose userID is "alice" are
                // dropped, and a null userID compares as "". With no current user or an empty
                // account, nothing is filtered.
                if (!includeSelf && selfId.isNotEmpty()) {
                    allMembers.addAll(data.filter { (it.userID ?: "") != selfId })
                } else {
                    allMembers.addAll(data)
                }
                // The filter is reapplied with whatever the user typed while loading, so the
                // visible rows match the search box.
                val query = editSearch.text?.toString().orEmpty()
                applyMemberFilter(displayMembers, allMembers, textEmpty, adapter, query)
            }
        }
