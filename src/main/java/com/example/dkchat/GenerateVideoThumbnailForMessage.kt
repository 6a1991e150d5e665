/*
 * Logs the step and returns the path of the thumbnail VideoThumbnailUtils makes for the video, or
 * null if it gives none.
 */
package com.example.dkchat

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.VideoThumbnailUtils

/**
 * 为消息生成视频缩略图
 */
suspend fun generateVideoThumbnailForMessage(
    activity: ChatActivity,
    realPath: String
): String? {
    FileLogger.d("ChatActivity", "createAndSendVideoMessage: 开始生成视频缩略图")
    return VideoThumbnailUtils.generateVideoThumbnail(activity, realPath)
}
