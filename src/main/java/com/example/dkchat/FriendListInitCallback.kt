/*
 * Loads the friend list for the first time into the picker. The progress bar is hidden on every
 * outcome. A failed status or a network error shows the message in the empty-state text. On
 * success, the list and the shared cache are replaced and the list is filtered with an empty
 * query.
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

class FriendListInitCallback(
    private val progress: ProgressBar,
    private val allFriends: MutableList<Friend>,
    private val displayFriends: MutableList<Friend>,
    private val textEmpty: TextView,
    private val adapter: FriendSelectorAdapter
) : Callback<FriendListResponse> {
    override fun onResponse(call: Call<FriendListResponse>, response: Response<FriendListResponse>) {
        progress.visibility = View.GONE // 隐藏进度条
        // A failed status such as 500 shows "加载好友失败：500", and the current list stays unchanged.
        if (!response.isSuccessful) {
            textEmpty.visibility = View.VISIBLE // 显示空提示
            textEmpty.text = "加载好友失败：${response.code()}" // 显示错误信息
            return
        }
        // A missing body on a successful response gives an empty list.
        val friends = response.body()?.data?.friends ?: emptyList() // 获取好友列表
        // Clearing before adding makes a repeat load replace the list instead of adding
        // duplicates.
        allFriends.clear() // 清空旧列表
        allFriends.addAll(friends) // 添加新好友
        FriendUtils.updateFriendsCache(friends) // 更新缓存
        // An empty query is passed because this is the first load with no search text entered yet.
        applyFriendFilter(displayFriends, allFriends, textEmpty, adapter, "") // 应用过滤
    }

    override fun onFailure(call: Call<FriendListResponse>, t: Throwable) {
        progress.visibility = View.GONE // 隐藏进度条
        textEmpty.visibility = View.VISIBLE // 显示空提示
        textEmpty.text = "加载好友失败：${t.message}" // 显示错误信息
    }
}
