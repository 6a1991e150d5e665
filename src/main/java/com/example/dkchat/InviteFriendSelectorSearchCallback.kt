/*
 * Refreshes the picker's friend list in the background while the user may be typing. The UI is
 * rebuilt only when the returned ids differ from the current allFriends ids, and the text already
 * in the search box is reapplied.
 */
package com.example.dkchat

import android.widget.EditText
import android.widget.TextView
import com.example.dkchat.model.Friend
import com.example.dkchat.model.FriendListResponse
import com.example.dkchat.utils.FriendUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InviteFriendSelectorSearchCallback(
    private val allFriends: MutableList<Friend>,
    private val editSearch: EditText,
    private val existingMemberIds: Set<String>,
    private val displayFriends: List<Friend>,
    private val textEmpty: TextView,
    private val adapter: InviteFriendAdapter
) : Callback<FriendListResponse> {
    override fun onResponse(call: Call<FriendListResponse>, response: Response<FriendListResponse>) {
        // An HTTP error keeps the current list and shows nothing.
        if (!response.isSuccessful) return
        val newFriends = response.body()?.data?.friends ?: emptyList()
        FriendUtils.updateFriendsCache(newFriends)

        val oldIds = allFriends.map { it.friendUser.userID }
        val newIds = newFriends.map { it.friendUser.userID }
        // The comparison is order-sensitive, so the same ids in a new order also count as a change
        // and trigger a rebuild.
        if (oldIds != newIds) {
            allFriends.clear()
            allFriends.addAll(newFriends.filter { f -> !f.friendUser.userID.let { existingMemberIds.contains(it) } })
            // Reusing the live query keeps the displayed results consistent with what the user has
            // typed.
            val currentSearch = editSearch.text?.toString() ?: ""
            showInviteFriendSelectorApplyFilter(
                displayFriends, allFriends, textEmpty, adapter,
                existingMemberIds, currentSearch
            )
        }
    }
    /**
     * Network failures are ignored, so the list already loaded stays on screen.
     */
    override fun onFailure(call: Call<FriendListResponse>, t: Throwable) { }
}
