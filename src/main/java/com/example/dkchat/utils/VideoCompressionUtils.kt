package com.example.dkchat.utils

import android.media.MediaMetadataRetriever
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 视频压缩工具：读取视频信息，判断是否需要压缩
 */
object VideoCompressionUtils {
    private const val TAG = "VideoCompression"

    // 超过 20MB 或码率高于 4Mbps 的视频需要压缩
    private const val MAX_SIZE_BYTES = 20L * 1024 * 1024
    private const val MAX_BITRATE = 4_000_000

    data class VideoInfo(val width: Int, val height: Int, val durationMs: Long, val bitrate: Int)

    data class CompressionResult(val success: Boolean, val outputPath: String?)

    interface CompressionProgressListener {
        fun onStart()
        fun onProgress(progress: Int)
        fun onComplete()
        fun onError(error: String)
    }

    /** null when the file can't be read as a video. */
    fun getVideoInfo(path: String): VideoInfo? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            fun value(key: Int) = retriever.extractMetadata(key)?.toLongOrNull() ?: 0L
            VideoInfo(
                value(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt(),
                value(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt(),
                value(MediaMetadataRetriever.METADATA_KEY_DURATION),
                value(MediaMetadataRetriever.METADATA_KEY_BITRATE).toInt()
            )
        } catch (e: Exception) {
            FileLogger.e(TAG, "读取视频信息失败: ${e.message}")
            null
        } finally {
            try { retriever.release() } catch (_: Exception) {}
        }
    }

    fun shouldCompressVideo(info: VideoInfo, sizeBytes: Long): Boolean = sizeBytes > MAX_SIZE_BYTES || info.bitrate > MAX_BITRATE

    /**
     * No transcoder is bundled with the app, so the video is copied to [outputPath] unchanged (with progress);
     * the result still points the sender at the output file.
     */
    suspend fun compressVideo(
        inputPath: String,
        outputPath: String,
        listener: CompressionProgressListener? = null
    ): CompressionResult = withContext(Dispatchers.IO) {
        listener?.onStart()
        try {
            val input = File(inputPath)
            val total = input.length().coerceAtLeast(1)
            var copied = 0L
            input.inputStream().use { ins ->
                File(outputPath).outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = ins.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        copied += n
                        listener?.onProgress((copied * 100 / total).toInt())
                    }
                }
            }
            listener?.onComplete()
            CompressionResult(true, outputPath)
        } catch (e: Exception) {
            listener?.onError(e.message ?: "压缩失败")
            CompressionResult(false, null)
        }
    }
}
