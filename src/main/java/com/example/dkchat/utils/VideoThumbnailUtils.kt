package com.example.dkchat.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 视频缩略图生成工具类
 */
object VideoThumbnailUtils {
    
    private const val TAG = "VideoThumbnailUtils"
    
    /**
     * 从视频文件生成缩略图
     * @param context 上下文
     * @param videoPath 视频文件路径
     * @param outputDir 输出目录，如果为null则使用缓存目录
     * @return 生成的缩略图文件路径，失败返回null
     */
    suspend fun generateVideoThumbnail(
        context: Context,
        videoPath: String,
        outputDir: File? = null
    ): String? = withContext(Dispatchers.IO) {
        // Both are declared outside the try so that finally can free whatever was opened, even
        // when setDataSource throws partway.
        var retriever: MediaMetadataRetriever? = null
        var outputStream: FileOutputStream? = null
        
        try {
            FileLogger.d(TAG, "开始生成视频缩略图: $videoPath")
            
            retriever = MediaMetadataRetriever()
            
            // 设置视频源
            if (videoPath.startsWith("content://")) {
                // Content URI
                val uri = Uri.parse(videoPath)
                // A content URI can only be resolved through the Context; any other string is
                // opened as a file path.
                retriever.setDataSource(context, uri)
            } else {
                // File path
                retriever.setDataSource(videoPath)
            }
            
            // 获取第一帧作为缩略图
            val bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            
            // getFrameAtTime returns the sync frame nearest time 0, or null when no frame can be
            // decoded.
            if (bitmap == null) {
                FileLogger.e(TAG, "无法从视频中提取帧: $videoPath")
                return@withContext null
            }
            
            // 确定输出目录（仅默认缓存目录会被自动创建）
            val targetDir = outputDir ?: File(context.cacheDir, "video_thumbnails").also {
                if (!it.exists()) {
                    it.mkdirs()
                }
            }
            
            // 生成输出文件名
            val timestamp = System.currentTimeMillis()
            val thumbnailFileName = "thumbnail_${timestamp}.jpg"
            // A caller-supplied outputDir is not created here, so if it is missing,
            // FileOutputStream throws; the catch below turns that into null.
            val thumbnailFile = File(targetDir, thumbnailFileName)
            
            // 保存缩略图
            outputStream = FileOutputStream(thumbnailFile)
            // Quality 80 on the 0–100 scale. compress reports failure by returning false rather
            // than throwing.
            val compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
            
            if (!compressed) {
                FileLogger.e(TAG, "缩略图压缩失败: $videoPath")
                return@withContext null
            }
            
            FileLogger.d(TAG, "视频缩略图生成成功: ${thumbnailFile.absolutePath}")
            return@withContext thumbnailFile.absolutePath
            
        } catch (e: Exception) {
            FileLogger.e(TAG, "生成视频缩略图失败: $videoPath - ${e.message}")
            return@withContext null
        } finally {
            // Runs on every exit, including the early null returns, so the retriever and stream
            // are closed on every path.
            try {
                retriever?.release()
                outputStream?.close()
            } catch (e: Exception) {
                FileLogger.e(TAG, "释放资源失败: ${e.message}")
            }
        }
    }
    
    /**
     * 获取视频时长
     * @param context 上下文
     * @param videoPath 视频文件路径
     * @return 视频时长（秒）
     */
    suspend fun getVideoDuration(
        context: Context,
        videoPath: String
    ): Int = withContext(Dispatchers.IO) {
        var retriever: MediaMetadataRetriever? = null
        try {
            retriever = MediaMetadataRetriever()
            
            if (videoPath.startsWith("content://")) {
                val uri = Uri.parse(videoPath)
                retriever.setDataSource(context, uri)
            } else {
                retriever.setDataSource(videoPath)
            }
            
            val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // The metadata is a millisecond string. A missing or unparsable value becomes 0, so
            // callers see the same 0 as on an exception.
            val durationMs = durationStr?.toLongOrNull() ?: 0
            // Integer division truncates, so 90500 ms gives 90 seconds.
            return@withContext (durationMs / 1000).toInt() // 转换为秒
            
        } catch (e: Exception) {
            FileLogger.e(TAG, "获取视频时长失败: $videoPath - ${e.message}")
            return@withContext 0
        } finally {
            try {
                retriever?.release()
            } catch (e: Exception) {
                FileLogger.e(TAG, "释放资源失败: ${e.message}")
            }
        }
    }
    
    /**
     * 获取视频MIME类型
     * @param context 上下文
     * @param videoPath 视频文件路径
     * @return MIME类型
     */
    suspend fun getVideoMimeType(
        context: Context,
        videoPath: String
    ): String = withContext(Dispatchers.IO) {
        var retriever: MediaMetadataRetriever? = null
        try {
            retriever = MediaMetadataRetriever()
            
            if (videoPath.startsWith("content://")) {
                val uri = Uri.parse(videoPath)
                retriever.setDataSource(context, uri)
            } else {
                retriever.setDataSource(videoPath)
            }
            
            // The same "video/mp4" fallback is used when the key is absent and when reading fails,
            // so callers cannot tell these cases apart.
            return@withContext retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) ?: "video/mp4"
            
        } catch (e: Exception) {
            FileLogger.e(TAG, "获取视频类型失败: $videoPath - ${e.message}")
            return@withContext "video/mp4" // 默认类型
        } finally {
            try {
                retriever?.release()
            } catch (e: Exception) {
                FileLogger.e(TAG, "释放资源失败: ${e.message}")
            }
        }
    }
    
    /**
     * 清理缩略图缓存
     * @param context 上下文
     * @param maxAgeInDays 最大保留时间（天）
     */
    suspend fun cleanupThumbnailCache(
        context: Context,
        maxAgeInDays: Int = 7
    ) = withContext(Dispatchers.IO) {
        try {
            val thumbnailDir = File(context.cacheDir, "video_thumbnails")
            if (!thumbnailDir.exists()) return@withContext
            
            // The last factor is Long, so 7 days gives 604800 * 1000 = 604,800,000 ms as a Long.
            val maxAgeMs = maxAgeInDays * 24 * 60 * 60 * 1000L
            val currentTime = System.currentTimeMillis()
            
            // Subdirectories are skipped. Only files strictly older than maxAgeMs are removed,
            // judged by their last-modified time.
            thumbnailDir.listFiles()?.forEach { file ->
                if (file.isFile && (currentTime - file.lastModified()) > maxAgeMs) {
                    val deleted = file.delete()
                    // A failed delete is only logged; the file stays until a later run.
                    FileLogger.d(TAG, "清理缓存文件: ${file.name}, 删除结果: $deleted")
                }
            }
            
            FileLogger.d(TAG, "缩略图缓存清理完成")
            
        } catch (e: Exception) {
            FileLogger.e(TAG, "清理缩略图缓存失败: ${e.message}")
        }
    }
    
    /**
     * 格式化视频时长
     * @param durationInSeconds 时长（秒）
     * @return 格式化的时长字符串 (mm:ss 或 h:mm:ss)
     */
    fun formatVideoDuration(durationInSeconds: Int): String {
        // Zero and negative durations both map to "00:00".
        if (durationInSeconds <= 0) return "00:00"
        
        // For 3725 s: hours 1, minutes 2, seconds 5, giving "1:02:05"; 125 s gives "02:05". Hours
        // are never zero-padded.
        val hours = durationInSeconds / 3600
        val minutes = (durationInSeconds % 3600) / 60
        val seconds = durationInSeconds % 60
        
        return if (hours > 0) {
            "%d:%02d:%02d".format(hours, minutes, seconds)
        } else {
            "%02d:%02d".format(minutes, seconds)
        }
    }
    
    /**
     * 格式化文件大小
     * @param sizeInBytes 文件大小（字节）
     * @return 格式化的文件大小字符串
     */
    fun formatFileSize(sizeInBytes: Long): String {
        if (sizeInBytes <= 0) return "0B"
        
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var size = sizeInBytes.toDouble()
        var unitIndex = 0
        
        // Divides until the value is below 1024 or the unit is TB. For example, 1536 becomes 1.5
        // in KB, and a value beyond 1024 TB stays in TB.
        while (size >= 1024 && unitIndex < units.size - 1) {
            size /= 1024
            unitIndex++
        }
        
        // Plain bytes print as whole numbers, such as "512B". Larger units use two decimals, such
        // as "1.50KB", formatted with the default locale's decimal separator.
        return if (unitIndex == 0) {
            "${size.toInt()}${units[unitIndex]}"
        } else {
            "%.2f%s".format(size, units[unitIndex])
        }
    }
}
