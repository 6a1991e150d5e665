/*
 * Logs the step, then returns the video duration that VideoThumbnailUtils reads from the given
 * path, as an Int.
 */
package com.example.dkchat

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.VideoThumbnailUtils

/**
 * 获取视频时长
 */
suspend fun fetchVideoDuration(
    activity: ChatActivity,
    realPath: String
): Int {
    FileLogger.d("ChatActivity", "createAndSendVideoMessage: 获取视频时长")
    return VideoThumbnailUtils.getVideoDuration(activity, realPath)
}
