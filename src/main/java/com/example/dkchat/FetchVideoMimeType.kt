/*
 * Logs the step and returns VideoThumbnailUtils' MIME type for the path; video senders keep only
 * the part after '/'.
 */
package com.example.dkchat

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.VideoThumbnailUtils

/**
 * 获取视频MIME类型
 */
suspend fun fetchVideoMimeType(
    activity: ChatActivity,
    realPath: String
): String {
    FileLogger.d("ChatActivity", "createAndSendVideoMessage: 获取视频MIME类型")
    return VideoThumbnailUtils.getVideoMimeType(activity, realPath)
}
