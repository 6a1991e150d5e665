/*
 * Callable action that runs ChatActivity's media download for its message, then dismisses the
 * message popup if present.
 */
package com.example.dkchat

import io.openim.android.sdk.models.Message

/**
 * 媒体下载点击动作
 */
class MessageMediaDownloadAction(
    private val activity: ChatActivity,
    private val message: Message
) : Function0<Unit> {
    override fun invoke() {
        activity.handleMediaDownload(message)
        activity.messagePopupWindow?.dismiss()
    }
}
