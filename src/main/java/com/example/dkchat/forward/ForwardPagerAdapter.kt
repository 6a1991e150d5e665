/*
 * Feeds a two-page pager, conversations at position 0 and friends at any other position, and keeps
 * direct references to both fragments so the host can switch multi-select, read selections,
 * reload, and auto-select or deselect a user on either page. Selection changes from both fragments
 * are funnelled into one onSelectionChanged callback, which the host sets to react to them.
 */
package com.example.dkchat.forward

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.example.dkchat.model.Friend

import io.openim.android.sdk.models.ConversationInfo

class ForwardPagerAdapter(
    activity: AppCompatActivity
) : FragmentStateAdapter(activity) {

    /**
     * The init lambdas read this at call time, so it can be assigned after the adapter is built.
     */
    var onSelectionChanged: (() -> Unit)? = null

    /**
     * Both fragments are taken from the fragment manager when it already holds them after a
     * recreation, else created once here, so createFragment returns the same instances that the
     * selection methods act on.
     */
    private val convFragment = activity.supportFragmentManager.fragments
        .filterIsInstance<ForwardConversationFragment>().firstOrNull() ?: ForwardConversationFragment()
    private val friendFragment = activity.supportFragmentManager.fragments
        .filterIsInstance<ForwardFriendFragment>().firstOrNull() ?: ForwardFriendFragment()

    init {
        // 两个页签的选择变化统一转发给 onSelectionChanged
        convFragment.onSelectionChanged = {
            onSelectionChanged?.invoke()
        }
        friendFragment.onSelectionChanged = {
            onSelectionChanged?.invoke()
        }
    }

    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment {
        return if (position == 0) convFragment else friendFragment
    }

    fun setMultiSelectEnabled(multi: Boolean) {
        // Applies the same mode to both pages.
        convFragment.setMultiSelectEnabled(multi)
        friendFragment.setMultiSelectEnabled(multi)
    }

    /** 设置当前会话 ID */
    fun setCurrentConversationId(id: String?) {
        convFragment.setCurrentConversationId(id)
    }

    fun getSelectedConversations(): List<ConversationInfo> =
        convFragment.getSelectedItems()

    fun getSelectedFriends(): List<Friend> =
        friendFragment.getSelectedItems()

    fun reload() {
        // Any exception from either reload is swallowed; if the conversation reload throws, the
        // friend reload is skipped.
        try {
            convFragment.reload()
            friendFragment.reload()
        } catch (_: Exception) {}
    }

    /** 自动选中好友 */
    fun autoSelectFriend(userID: String) {
        friendFragment.autoSelectUser(userID)
    }

    /** 自动取消选中好友 */
    fun autoDeselectFriend(userID: String) {
        friendFragment.autoDeselectUser(userID)
    }

    /** 自动选中对应单聊会话 */
    fun autoSelectSingleChat(userID: String) {
        convFragment.autoSelectSingleChat(userID)
    }

    /** 自动取消选中对应单聊会话 */
    fun autoDeselectSingleChat(userID: String) {
        convFragment.autoDeselectSingleChat(userID)
    }
}
