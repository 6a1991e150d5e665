/*
 * Handles the result of an ownership transfer: it shows a toast in both cases, and on success it
 * also closes the sheet and reloads the group.
 */
package com.example.dkchat

import com.example.dkchat.utils.ToastUtils
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.openim.android.sdk.listener.OnBase

class TransferOwnerResultCallback(
    private val activity: ConversationSettingsActivity,
    private val bottomSheetDialog: BottomSheetDialog,
    private val gid: String
) : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        // Falls back to the numeric code when the error text is null.
        ToastUtils.showToast(activity, "转让失败: ${error ?: code}")
    }

    override fun onSuccess(data: String) {
        ToastUtils.showToast(activity, "转让成功")
        bottomSheetDialog.dismiss()
        // The group info is fetched again so the screen reflects the new owner.
        activity.getGroupInfo(gid)
    }
}
