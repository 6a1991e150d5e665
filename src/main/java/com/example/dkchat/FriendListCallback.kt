/*
 * Refreshes the friend picker in the background when a new friend list arrives. The shared friends
 * cache is always updated from the response. The shown list is rebuilt only when the ordered list
 * of user IDs differs from the current one.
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

class FriendListCallback(
    private val allFriends: MutableList<Friend>,
    private val editSearch: EditText,
    private val displayFriends: MutableList<Friend>,
    private val textEmpty: TextView,
    private val adapter: FriendSelectorAdapter
) : Callback<FriendListResponse> {
    override fun onResponse(call: Call<FriendListResponse>, response: Response<FriendListResponse>) {
        // On a failed HTTP status, the list, the cache and the screen stay as they are.
        if (!response.isSuccessful) return // 请求失败时保留当前列表和缓存
        val newFriends = response.body()?.data?.friends ?: emptyList() // 获取新好友列表
        FriendUtils.updateFriendsCache(newFriends) // 更新缓存
        val oldUserIds = allFriends.map { it.friendUser.userID } // 旧好友 ID 列表
        val newUserIds = newFriends.map { it.friendUser.userID } // 新好友 ID 列表
        // The comparison is by order as well as content, so the same IDs in a new order count as a
        // change. Changes to a friend's other fields alone do not trigger a redraw.
        if (oldUserIds != newUserIds) { // 好友列表是否变化
            allFriends.clear() // 清空旧列表
            allFriends.addAll(newFriends) // 添加新好友
            // Filtering again with the current search text keeps the user's query applied to the
            // new list.
            applyFriendFilter(displayFriends, allFriends, textEmpty, adapter, editSearch.text?.toString() ?: "") // 应用过滤
        }
    }

    /**
     * Network failures are ignored silently because this is only a background refresh.
     */
    override fun onFailure(call: Call<FriendListResponse>, t: Throwable) {} // 请求失败时忽略错误
}
