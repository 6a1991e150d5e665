/*
 * Queues an already created video message for background sending: it picks the target from the
 * conversation type, resets the message's status and upload progress in the adapter, then hands
 * the file, thumbnail and target IDs to VideoBackgroundSender under the message's client ID. A
 * null message only raises a toast.
 */
package com.example.dkchat

import android.widget.Toast
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.models.Message
import kotlin.jvm.internal.Ref

/**
 * 在后台发送视频消息
 */
suspend fun sendVideoMessageInBackground(
    videoMessage: Ref.ObjectRef<Message?>,
    realPath: String,
    videoMimeType: String,
    videoDuration: Int,
    thumbnailPath: String?,
    activity: ChatActivity
) {
    // 在后台发送消息
    if (videoMessage.element != null) {
        // Type 1 sets recvID from the user and type 3 sets groupID; any other type leaves both
        // null.
        val recvID = if (activity.conversationType == 1) activity.conversationInfo?.userID else null
        val groupID = if (activity.conversationType == 3) activity.conversationInfo?.groupID else null

        // UI 置为发送中，上传进度归零
        activity.messageAdapter.updateMessageStatus(videoMessage.element!!.clientMsgID ?: "", 1)
        activity.messageAdapter.updateUploadProgress(videoMessage.element!!.clientMsgID ?: "", 0)

        // 将发送任务加入后台发送队列
        OpenIMInitializer.VideoBackgroundSender.enqueue(
            clientMsgID = videoMessage.element!!.clientMsgID ?: "",
            videoPath = realPath,
            videoType = videoMimeType.substringAfter("/"),
            duration = videoDuration.toLong(),
            snapshotPath = thumbnailPath ?: "",
            recvID = recvID,
            groupID = groupID
        )
    } else {
        ToastUtils.showToast(activity, "创建视频消息失败", Toast.LENGTH_SHORT)
    }
}
