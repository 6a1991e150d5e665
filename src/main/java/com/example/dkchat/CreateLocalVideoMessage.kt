/*
 * Builds a video message from a local file via OpenIMInitializer and stores it in the shared
 * videoMessage reference, then marks it as sending, links its client ID to the local thumbnail in
 * the adapter and adds it to the chat list.
 */
package com.example.dkchat

import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.models.Message
import kotlin.jvm.internal.Ref

/**
 * 创建本地视频消息
 */
suspend fun createLocalVideoMessage(
    videoMessage: Ref.ObjectRef<Message?>,
    realPath: String,
    videoMimeType: String,
    videoDuration: Int,
    thumbnailPath: String?,
    activity: ChatActivity
) {
    // 创建本地视频消息并添加到聊天列表
    videoMessage.element = OpenIMInitializer.createVideoMessageFromFullPath(
        videoPath = realPath,
        videoType = videoMimeType.substringAfter("/"),
        duration = videoDuration.toLong(),
        snapshotPath = thumbnailPath ?: ""  // 使用本地缩略图路径
    )

    // On a null result the reference stays null and nothing is added.
    if (videoMessage.element == null) {
        return
    }

    // 设置消息状态为发送中
    videoMessage.element!!.status = 1  // 1表示正在发送

    // 关联本地缩略图路径到消息
    activity.messageAdapter.setLocalMediaPath(videoMessage.element!!.clientMsgID ?: "", thumbnailPath ?: "")

    // 添加到消息列表
    activity.addNewMessage(videoMessage.element!!)

    FileLogger.d("ChatActivity", "createAndSendVideoMessage: 视频消息已添加到聊天列表，缩略图路径: $thumbnailPath")
}
