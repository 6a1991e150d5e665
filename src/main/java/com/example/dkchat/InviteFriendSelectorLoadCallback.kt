/*
 * Handles the first friend-list load for the invite picker. It fills the shared allFriends list
 * with friends who are not already members, then renders it unfiltered.
 */
package com.example.dkchat

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.example.dkchat.model.Friend
import com.example.dkchat.model.FriendListResponse
import com.example.dkchat.utils.FriendUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InviteFriendSelectorLoadCallback(
    private val progress: ProgressBar,
    private val allFriends: MutableList<Friend>,
    private val existingMemberIds: Set<String>,
    private val displayFriends: List<Friend>,
    private val textEmpty: TextView,
    private val adapter: InviteFriendAdapter
) : Callback<FriendListResponse> {
    override fun onResponse(call: Call<FriendListResponse>, response: Response<FriendListResponse>) {
        // The progress bar is hidden before branching, so it disappears on both error and success.
        progress.visibility = View.GONE
        if (!response.isSuccessful) {
            textEmpty.visibility = View.VISIBLE
            textEmpty.text = "加载好友失败：${response.code()}"
            return
        }
        // A missing body or missing data becomes an empty list, which leads to the empty-state
        // path of the filter.
        val friends = response.body()?.data?.friends ?: emptyList()
        allFriends.clear()
        // Existing members are dropped here. For example, friends A, B and C with B already in the
        // group leave allFriends as [A, C].
        allFriends.addAll(friends.filter { f -> !f.friendUser.userID.let { existingMemberIds.contains(it) } })
        // The cache receives the full unfiltered list, including friends who are already members.
        FriendUtils.updateFriendsCache(friends)
        // An empty query means the whole invitable list is displayed.
        showInviteFriendSelectorApplyFilter(
            displayFriends, allFriends, textEmpty, adapter, existingMemberIds, ""
        )
    }
    override fun onFailure(call: Call<FriendListResponse>, t: Throwable) {
        progress.visibility = View.GONE
        textEmpty.visibility = View.VISIBLE
        textEmpty.text = "加载好友失败：${t.message}"
    }
}
