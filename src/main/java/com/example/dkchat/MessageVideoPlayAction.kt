/*
 * Opens the media viewer to autoplay one message's video, or shows an invalid-address toast when
 * no usable video location exists. Either way, the chat's message popup is dismissed afterward.
 * The single MediaItem is built from the video element and the sender fields.
 */
package com.example.dkchat

import android.widget.Toast

import com.example.dkchat.ui.media.MediaItem
import com.example.dkchat.ui.media.MediaType
import com.example.dkchat.ui.media.MediaViewerActivity
import com.example.dkchat.utils.ToastUtils

import io.openim.android.sdk.models.Message

/**
 * 视频播放点击动作
 */
class MessageVideoPlayAction(
    private val message: Message,
    private val activity: ChatActivity
) : Function0<Unit> {
    override fun invoke() {
        val video = message.videoElem
        // Remote URL first, local path when the URL is null or empty.
        val url = video?.videoUrl?.takeIf { it.isNotEmpty() } ?: video?.videoPath
        // This also covers a message with no videoElem, since both url choices are then null.
        if (url.isNullOrEmpty()) {
            ToastUtils.showToast(activity, "无效的视频地址", Toast.LENGTH_SHORT)
        } else {
            // A missing clientMsgID falls back to the current time in milliseconds as the item id.
            val item = MediaItem(
                message.clientMsgID ?: System.currentTimeMillis().toString(),
                MediaType.VIDEO,
                url,
                video?.snapshotUrl ?: video?.snapshotPath,
                message.senderNickname,
                null,
                message.sendTime,
                message.senderNickname,
                message.sendID,
                0,
                0
            )
            MediaViewerActivity.start(
                activity,
                listOf(item),
                0,
                autoPlay = true
            )
        }
        activity.messagePopupWindow?.dismiss()
    }
}
