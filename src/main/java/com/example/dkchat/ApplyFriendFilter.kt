/*
 * Refills the shown friend list from the full list by a case-insensitive substring match on
 * nickname, user ID and both remark fields, then toggles the empty label and redraws the adapter.
 */
package com.example.dkchat

import android.view.View
import android.widget.TextView
import com.example.dkchat.model.Friend

/**
 * 按昵称、账号、备注过滤好友（不区分大小写），空关键字显示全部
 */
fun applyFriendFilter(
    displayFriends: MutableList<Friend>,
    allFriends: List<Friend>,
    textEmpty: TextView,
    adapter: FriendSelectorAdapter,
    keyword: String
) {
    // Cleared and refilled in place because this same list object backs FriendSelectorAdapter.
    displayFriends.clear()
    val kw = keyword.trim().lowercase()
    displayFriends.addAll(if (kw.isEmpty()) allFriends else allFriends.filter { friend ->
        val u = friend.friendUser
        u.nickname.lowercase().contains(kw) || u.userID.lowercase().contains(kw) ||
            u.remarkName.lowercase().contains(kw) || friend.remark.lowercase().contains(kw)
    })
    textEmpty.visibility = if (displayFriends.isEmpty()) View.VISIBLE else View.GONE
    adapter.notifyDataSetChanged()
}
