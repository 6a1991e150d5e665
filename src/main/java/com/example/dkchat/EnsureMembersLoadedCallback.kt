/*
 * Handles the result of loading group members for the owner-transfer list. On success it keeps
 * members whose userID is non-null and differs from ownerId, then rebuilds the shown list through
 * refillDisplay. On error it hides the spinner and shows a toast.
 */
package com.example.dkchat

import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupMembersInfo

class EnsureMembersLoadedCallback(
    private val progressLoading: ProgressBar,
    private val activity: ConversationSettingsActivity,
    private val allMembers: MutableList<GroupMembersInfo>,
    private val editSearch: EditText,
    private val ownerId: String?,
    private val displayMembers: MutableList<GroupMembersInfo>,
    private val textEmpty: TextView,
    private val adapter: TransferOwnerAdapter,
) : OnBase<List<GroupMembersInfo>> {
    override fun onError(code: Int, error: String?) {
        progressLoading.visibility = android.view.View.GONE
        ToastUtils.showToast(activity, "加载成员失败: ${error ?: code}")
    }

    override fun onSuccess(data: List<GroupMembersInfo>) {
        progressLoading.visibility =
            android.view.View.GONE
        // If ownerId is null, only members with a null userID are dropped, so every member stays
        // listed.
        val filtered = data.filter { it.userID != null && it.userID != ownerId }
        allMembers.clear()
        allMembers.addAll(filtered)
        // The keyword is read when the response arrives, so text typed during loading still
        // filters the result.
        val kw = editSearch.text?.toString().orEmpty()
        ConversationSettingsActivity.refillDisplay(
            displayMembers,
            allMembers,
            textEmpty,
            adapter,
            kw
        )
    }
}
