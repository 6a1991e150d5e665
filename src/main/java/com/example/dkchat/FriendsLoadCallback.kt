/*
 * Handles the first friend-list request, and the progress bar is hidden on every outcome. On an
 * HTTP error or a network failure, the empty view shows the status code or exception message. On
 * success, allFriends is replaced, FriendUtils' cache is updated, and the filter fills the shown
 * list.
 */
package com.example.dkchat

import android.widget.ProgressBar
import android.widget.TextView
import com.example.dkchat.model.Friend
import com.example.dkchat.model.FriendListResponse
import com.example.dkchat.utils.FriendUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FriendsLoadCallback(
    private val progress: ProgressBar,
    private val allFriends: MutableList<Friend>,
    private val displayFriends: MutableList<Friend>,
    private val textEmpty: TextView,
    private val adapter: PeerFriendAdapter,
) : Callback<FriendListResponse> {
    override fun onResponse(
        call: Call<FriendListResponse?>,
        response: Response<FriendListResponse?>,
    ) {
        progress.visibility = android.view.View.GONE
        // On a non-2xx status such as 500, allFriends and the cache are left untouched and only
        // the code is shown.
        if (!response.isSuccessful) {
            textEmpty.visibility =
                android.view.View.VISIBLE
            textEmpty.text =
                "加载好友失败：" + response.code()
            return
        }
        // A null body on a successful response becomes an empty list rather than an
        // error message.
        val list = response.body()?.data?.friends ?: emptyList()
        allFriends.clear()
        allFriends.addAll(list)
        FriendUtils.updateFriendsCache(list)
        // An empty keyword ignores any text already in the search box, unlike the refresh
        // callback, which reads it.
        applyFilter(
            displayFriends,
            allFriends,
            textEmpty,
            adapter,
            ""
        )
    }

    override fun onFailure(
        call: Call<FriendListResponse?>,
        t: Throwable,
    ) {
        progress.visibility = android.view.View.GONE
        textEmpty.visibility =
            android.view.View.VISIBLE
        textEmpty.text =
            "加载好友失败：" + t.message
    }
}
