/*
 * Handles the conversation lookup made before changing a chat background. If the lookup fails, or
 * no background is set, it goes straight to the image picker; otherwise it shows a dialog to
 * replace or remove the current one. Every branch first moves to the UI thread through the
 * activity. Removal writes an empty chatBackground value into the conversation ex through
 * OpenIMInitializer, then refreshes the activity's state.
 */
package com.example.dkchat

import android.app.AlertDialog
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo

/**
 * 聊天背景回调
 */
internal class BackgroundCallback(
    private val activity: ConversationSettingsActivity,
    private val cid: String,
    private val srcID: String
) : OnBase<ConversationInfo> {
    
    
    /**
     * A failed lookup is handled like having no background, so the user can still pick one.
     */
    override fun onError(code: Int, error: String?) {
        activity.runOnUiThread {
            FileLogger.e(activity.TAG, "获取会话失败: code=$code, error=$error")
            activity.checkAndOpenImagePickerForBackground()
        }
    }
    
    override fun onSuccess(data: ConversationInfo?) {
        activity.runOnUiThread {
            // The URL is parsed from the conversation ex field; a null conversation passes null to
            // the parser.
            val cur = activity.parseChatBackgroundUrl(data?.ex)
            if (cur.isNullOrBlank()) {
                activity.checkAndOpenImagePickerForBackground()
                return@runOnUiThread
            }
            val items = arrayOf("更换背景图", "移除背景")
            AlertDialog.Builder(activity)
                .setTitle("聊天背景")
                .setItems(items) { d, which ->
                    d.dismiss()
                    // Item 0 is the replace entry, so any other index means remove.
                    if (which == 0) {
                        activity.checkAndOpenImagePickerForBackground()
                        return@setItems
                    }
                    OpenIMInitializer.updateConversationEx(
                        cid,
                        activity.conversationType,
                        srcID,
                        "chatBackground",
                        ""
                    ) { ok ->
                        activity.runOnUiThread {
                            if (ok) {
                                ToastUtils.showToast(activity, "已移除背景")
                                activity.refreshConversationStates()
                            } else {
                                ToastUtils.showToast(activity, "移除背景失败")
                            }
                        }
                    }
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }
}
