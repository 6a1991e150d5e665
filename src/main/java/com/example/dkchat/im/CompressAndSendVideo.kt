/*
 * Compresses a picked video when VideoCompressionUtils says it should be compressed, then builds a
 * video message from the resulting path and sends it. The message reuses the placeholder's client
 * message ID, so the chat list updates the row that is already shown. Compression and upload
 * progress are clamped to 0..100 and passed to the current ChatActivity's adapter on the UI
 * thread. A successful send replaces the placeholder with the returned message, and a failure
 * marks it failed and shows a toast. Compression errors are caught and the original path is used,
 * so the send step runs either way.
 */
package com.example.dkchat.im

import android.widget.Toast
import com.example.dkchat.ChatActivity
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.VideoCompressionUtils
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.Message
import java.io.File

/**
 * 压缩并发送视频消息
 */
internal suspend fun compressAndSendVideo(
    realPath: String,
    videoType: String,
    duration: Long,
    thumbnailPath: String,
    originalClientMsgID: String,
    recvUid: String?,
    recvGid: String?
) {
    // Starts as the original file, so a skipped or failed compression still sends the uncompressed
    // video.
    var pathToUse = realPath
    try {
        val info = VideoCompressionUtils.getVideoInfo(realPath)
        // If the size cannot be read, it counts as 0 bytes instead of stopping the send, and
        // shouldCompressVideo decides what that means.
        val size = try { File(realPath).length() } catch (_: Exception) { 0L }
        if (info != null && VideoCompressionUtils.shouldCompressVideo(info, size)) {
            // The millisecond timestamp gives each compression its own file in the app cache
            // directory, so later runs do not overwrite earlier output.
            val outName = "compressed_${System.currentTimeMillis()}.mp4"
            val outPath = "${OpenIMInitializer.application.cacheDir.absolutePath}/$outName"
            val listener = object : VideoCompressionUtils.CompressionProgressListener {
                override fun onStart() {}
                override fun onProgress(progress: Int) {
                    try {
                        val act = OpenIMInitializer.currentActivity
                        if (act is ChatActivity) {
                            // Clamped so the adapter only sees 0..100, for example 105 becomes 100
                            // and -3 becomes 0.
                            val p = progress.coerceIn(0, 100)
                            act.runOnUiThread {
                                act.messageAdapter.updateUploadProgress(originalClientMsgID, p)
                            }
                        }
                    } catch (_: Exception) { }
                }
                override fun onComplete() {}
                // Marks the placeholder failed and shows a toast, but the send below still runs,
                // using the original path if the result reports no success.
                override fun onError(error: String) {
                    try {
                        val act = OpenIMInitializer.currentActivity
                        if (act is ChatActivity) act.runOnUiThread {
                            act.messageAdapter.markMessageFailed(originalClientMsgID)
                            ToastUtils.showToast(act, "视频处理失败: $error", Toast.LENGTH_SHORT)
                        }
                    } catch (_: Exception) { }
                }
            }
            val result = VideoCompressionUtils.compressVideo(realPath, outPath, listener = listener)
            // The compressed file is used only when the result reports success and gives an output
            // path.
            pathToUse = if (result.success && result.outputPath != null) result.outputPath else realPath
        }
    } catch (_: Exception) { }

    // Failures while creating or sending mark the placeholder failed and show a toast.
    try {
        val compressedMessage = OpenIMInitializer.createVideoMessageFromFullPath(pathToUse, videoType, duration, thumbnailPath)
        if (compressedMessage != null) {
            try {
                // Reusing the placeholder's ID lets the progress, replace and failure calls find
                // the row shown before sending; if setting it throws, the error is ignored and the
                // send still goes ahead.
                compressedMessage.clientMsgID = originalClientMsgID
            } catch (_: Throwable) { }
            OpenIMInitializer.sendMessage(
                compressedMessage,
                recvUid,
                recvGid,
                object : OnBase<Message> {
                    override fun onSuccess(data: Message?) {
                        try {
                            val act = OpenIMInitializer.currentActivity
                            // A null result from the server leaves the placeholder unchanged.
                            if (act is ChatActivity && data != null) act.runOnUiThread {
                                act.messageAdapter.replaceMessageByClientId(originalClientMsgID, data)
                            }
                        } catch (_: Exception) { }
                    }

                    override fun onError(code: Int, error: String) {
                        markVideoSendFailed(originalClientMsgID, error)
                    }
                },
                { _, newProg ->
                    try {
                        val act = OpenIMInitializer.currentActivity
                        if (act is ChatActivity) {
                            // Upload progress is converted to Int and clamped the same way as
                            // compression progress.
                            val p = newProg.toInt().coerceIn(0, 100)
                            act.runOnUiThread { act.messageAdapter.updateUploadProgress(originalClientMsgID, p) }
                        }
                    } catch (_: Exception) { }
                }
            )
        } else {
            // A null message from the builder is reported with an empty error text.
            markVideoSendFailed(originalClientMsgID, "")
        }
    } catch (e: Exception) {
        markVideoSendFailed(originalClientMsgID, e.message.orEmpty())
    }
}

/**
 * Does nothing when the foreground activity is not a ChatActivity, and catches exceptions so that
 * callers are never interrupted.
 */
private fun markVideoSendFailed(clientMsgID: String, error: String) {
    try {
        val act = OpenIMInitializer.currentActivity
        if (act is ChatActivity) act.runOnUiThread {
            act.messageAdapter.markMessageFailed(clientMsgID)
            ToastUtils.showToast(act, "发送视频消息失败: $error", Toast.LENGTH_SHORT)
        }
    } catch (_: Exception) { }
}
