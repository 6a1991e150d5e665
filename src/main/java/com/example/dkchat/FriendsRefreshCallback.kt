/*
 * Handles a background refresh of the friend list. A successful response always updates the cache.
 * The shown list is rebuilt only when the ordered sequence of friend user IDs changes, and the
 * rebuild uses the current search text. Network failures are ignored, so the current list stays on
 * screen.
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

class FriendsRefreshCallback(
    private val allFriends: MutableList<Friend>,
    private val editSearch: EditText,
    private val displayFriends: MutableList<Friend>,
    private val textEmpty: TextView,
    private val adapter: PeerFriendAdapter,
) : Callback<FriendListResponse> {
    override fun onResponse(
        call: Call<FriendListResponse?>,
        response: Response<FriendListResponse?>,
    ) {
        // An HTTP error response leaves the current list and cache as they are. A null body
        // otherwise becomes an empty list and is passed on like any other result.
        if (!response.isSuccessful) return
        val updated = response.body()?.data?.friends ?: emptyList()
        FriendUtils.updateFriendsCache(updated)
        val before = allFriends.map { it.friendUser.userID }
        val after = updated.map { it.friendUser.userID }
        // Only ID order is compared, so a reordering triggers a rebuild, while changes to other
        // fields of the same users do not.
        if (before != after) {
            allFriends.clear()
            allFriends.addAll(updated)
            val kw = editSearch.text?.toString().orEmpty()
            applyFilter(
                displayFriends,
                allFriends,
                textEmpty,
                adapter,
                kw
            )
        }
    }

    override fun onFailure(
        call: Call<FriendListResponse?>,
        t: Throwable,
    ) {
    }
}
