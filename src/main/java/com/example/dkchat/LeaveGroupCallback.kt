/*
 * Reacts to the result of dissolving a group. A failure logs and shows the SDK error text, or a
 * default message when that text is null. Success shows a toast, returns RESULT_OK with
 * exit_to_list set and finishes the settings activity.
 */
package com.example.dkchat

import android.app.Activity
import android.content.Intent
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase

/**
 * 解散群聊回调
 */
internal class LeaveGroupCallback(
    private val activity: ConversationSettingsActivity,
    private val gid: String
) : OnBase<String> {

    override fun onError(code: Int, error: String?) {
        FileLogger.e(activity.TAG, "解散群聊失败: code=$code, error=$error")
        ToastUtils.showToast(activity, error ?: "解散群聊失败")
    }

    override fun onSuccess(data: String) {
        FileLogger.i(activity.TAG, "解散群聊成功: groupID='$gid', data=$data")
        ToastUtils.showToast(activity, "群聊已解散")
        // 标记需要退出到列表页面
        val exitIntent = Intent().apply {
            putExtra("exit_to_list", true)
        }
        activity.setResult(Activity.RESULT_OK, exitIntent)
        activity.finish()
    }
}
