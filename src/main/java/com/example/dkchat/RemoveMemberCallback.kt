/*
 * Handles the result of removing a group member. On success it removes the member from
 * activity.groupMembersList by userID and updates the count label and the adapter. It then
 * recomputes whether the view-more and collapse buttons show, shows a toast and asks
 * OpenIMInitializer to refresh the group avatar. Failures in the button update and in the avatar
 * refresh are swallowed. On error it logs and shows the SDK message or a default one.
 */
package com.example.dkchat

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupMembersInfo

class RemoveMemberCallback(
    private val activity: ConversationSettingsActivity,
    private val member: GroupMembersInfo,
    private val recyclerView: RecyclerView,
    private val gid: String
) : OnBase<String> {

    override fun onSuccess(data: String) {
        FileLogger.i(activity.TAG, "移除成员成功: userID='${member.userID}', data=${data}")
        // The match is by userID, not object identity. An index of -1 means the member is already
        // absent, so the adapter is only refreshed.
        val index = activity.groupMembersList.indexOfFirst { it.userID == member.userID }
        if (index != -1) {
            activity.groupMembersList.removeAt(index)
            activity.findViewById<TextView>(R.id.tvGroupMemberCount)?.text =
                "${activity.groupMembersList.size} 名成员"
            recyclerView.adapter?.notifyItemRemoved(index)
            // The full refresh also rebinds items whose positions moved after the removed one.
            recyclerView.adapter?.notifyDataSetChanged()
        } else {
            recyclerView.adapter?.notifyDataSetChanged()
        }
        try {
            val gm = recyclerView.layoutManager as? GridLayoutManager
            val adapter = recyclerView.adapter as? GroupMemberGridAdapter
            // The preview shows two grid rows. With the default 6 spans that is 12 cells.
            val previewMax = (gm?.spanCount ?: 6) * 2
            val ownerUserID = activity.groupInfo?.ownerUserID
            val hasControls = !ownerUserID.isNullOrEmpty() && ownerUserID == activity.currentUserID
            // The count is members plus one cell, plus another when the current user is the owner.
            // For example, 10 members as owner gives 12, which does not exceed 12, so view-more
            // stays hidden.
            val displayCount = activity.groupMembersList.size + 1 + if (hasControls) 1 else 0
            val btnViewMoreMembers = activity.findViewById<TextView>(R.id.btnViewMoreMembers)
            val btnCollapseMembers = activity.findViewById<TextView>(R.id.btnCollapseMembers)
            // If the adapter is not a GroupMemberGridAdapter, both buttons keep their current
            // visibility.
            if (adapter != null) {
                if (adapter.isExpanded) {
                    btnViewMoreMembers.visibility = View.GONE
                    btnCollapseMembers.visibility = View.VISIBLE
                } else {
                    btnViewMoreMembers.visibility = if (displayCount > previewMax) View.VISIBLE else View.GONE
                    btnCollapseMembers.visibility = View.GONE
                }
            }
        } catch (_: Throwable) { }
        ToastUtils.showToast(activity, "已移除成员")
        try {
            // A refresh failure leaves the removal and list update already applied.
            OpenIMInitializer.refreshGroupAvatarIfOwner(gid)
        } catch (_: Exception) {}
    }

    override fun onError(code: Int, error: String?) {
        FileLogger.e(activity.TAG, "移除成员失败: code=${code}, error=${error}")
        ToastUtils.showToast(activity, error ?: "移除成员失败")
    }
}
