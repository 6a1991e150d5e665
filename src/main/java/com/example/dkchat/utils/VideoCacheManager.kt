/*
 * Maps video URLs to files in an app-private cache folder, naming each file by the MD5 hash of the
 * URL plus its extension, and reports whether a URL already has a non-empty cached file. Callers
 * get the single instance through getInstance, then use isVideoCached, getCachedVideoPath,
 * getCachedVideoUri or cacheVideoAsync. All four resolve the file through getCacheFile, so one URL
 * always maps to the same name. cacheVideoAsync returns either the local path or the original URL
 * and does not write files. Size totals, clearing and oldest-first trimming all walk only the
 * folder's direct children.
 */
package com.example.dkchat.utils

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 视频缓存管理器
 * 负责管理视频的本地缓存
 */
class VideoCacheManager private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "VideoCacheManager"
        private const val CACHE_DIR_NAME = "video_cache"
        private const val MAX_CACHE_SIZE = 500 * 1024 * 1024L // 500MB
        
        @Volatile
        private var INSTANCE: VideoCacheManager? = null
        
        /**
         * Uses double-checked locking: the volatile read skips the lock once an instance exists,
         * and the second check inside synchronized stops two threads from each creating one. The
         * application context is stored so the singleton does not keep the caller's context.
         */
        fun getInstance(context: Context): VideoCacheManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: VideoCacheManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    /**
     * The folder is resolved on first access and created only when it is absent.
     */
    private val cacheDir: File by lazy {
        File(context.cacheDir, CACHE_DIR_NAME).apply {
            if (!exists()) mkdirs()
        }
    }
    
    // 正在下载的URL集合，避免重复下载
    private val downloadingUrls = mutableSetOf<String>()
    
    /**
     * 获取视频缓存文件路径
     */
    private fun getCacheFile(videoUrl: String): File {
        val fileName = generateCacheFileName(videoUrl)
        return File(cacheDir, fileName)
    }
    
    /**
     * 生成缓存文件名（基于URL的MD5）
     */
    private fun generateCacheFileName(url: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(url.toByteArray())
        // Each of the 16 digest bytes becomes two lowercase hex digits, giving a 32-character name
        // stem.
        val hash = digest.joinToString("") { "%02x".format(it) }
        
        // 保留原始扩展名
        val extension = try {
            val uri = Uri.parse(url)
            val path = uri.path ?: ""
            val lastDot = path.lastIndexOf('.')
            // Keeps the extension only when the dot has at least one character between it and the
            // last slash and is not the final character: /a/clip.mov gives .mov, while /a/.hidden
            // and /a/clip. fall back to .mp4.
            if (lastDot > path.lastIndexOf('/') + 1 && lastDot < path.length - 1) {
                path.substring(lastDot)
            } else {
                ".mp4"
            }
        } catch (e: Exception) {
            ".mp4"
        }
        
        return "$hash$extension"
    }
    
    /**
     * 检查视频是否已缓存
     */
    fun isVideoCached(videoUrl: String): Boolean {
        val cacheFile = getCacheFile(videoUrl)
        // A zero-length file counts as not cached, so an empty file left in the folder is ignored.
        return cacheFile.exists() && cacheFile.length() > 0
    }

    /**
     * 获取缓存的视频路径
     * 如果视频已缓存，返回File路径；否则返回null
     */
    fun getCachedVideoPath(videoUrl: String): String? {
        val cacheFile = getCacheFile(videoUrl)
        return if (cacheFile.exists() && cacheFile.length() > 0) {
            cacheFile.absolutePath
        } else {
            null
        }
    }

    /**
     * 获取缓存的视频 Uri
     */
    fun getCachedVideoUri(videoUrl: String): Uri? {
        val cachedPath = getCachedVideoPath(videoUrl)
        return cachedPath?.let { Uri.fromFile(File(it)) }
    }
    
    /**
     * 异步获取视频缓存
     * 已缓存时返回本地路径，否则返回原始URL
     */
    suspend fun cacheVideoAsync(videoUrl: String): String = withContext(Dispatchers.IO) {
        val cacheFile = getCacheFile(videoUrl)
        
        // 如果已经缓存，直接返回
        if (isVideoCached(videoUrl)) {
            FileLogger.d(TAG, "视频已缓存，跳过下载: $videoUrl")
            return@withContext cacheFile.absolutePath
        }
        
        FileLogger.d(TAG, "视频未缓存，返回原始URL: $videoUrl")
        // An uncached URL is returned unchanged so the caller can play it from the network.
        return@withContext videoUrl
    }
    
    /**
     * 清理缓存（如果超过最大限制）
     */
    private fun cleanupCacheIfNeeded() {
        try {
            val files = cacheDir.listFiles() ?: return
            val totalSize = files.sumOf { it.length() }
            
            if (totalSize > MAX_CACHE_SIZE) {
                FileLogger.d(TAG, "缓存空间超限，开始清理。当前大小: ${totalSize / 1024 / 1024}MB")

                // 按修改时间排序，删除最旧的文件
                val sortedFiles = files.sortedBy { it.lastModified() }
                var freedSize = 0L
                // Frees the overflow plus 100MB of headroom: at 550MB the target is 50 + 100 =
                // 150MB, taken from the oldest files first.
                var targetSize = totalSize - MAX_CACHE_SIZE + (100 * 1024 * 1024) // 多清理100MB

                for (file in sortedFiles) {
                    // Stops once the freed total reaches the target, so the last file removed may
                    // push it past the target.
                    if (freedSize >= targetSize) break
                    freedSize += file.length()
                    if (file.delete()) {
                        FileLogger.d(TAG, "删除缓存文件: ${file.name}")
                    }
                }

                FileLogger.d(TAG, "缓存清理完成，释放空间: ${freedSize / 1024 / 1024}MB")
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "清理缓存失败 $e")
        }
    }
    
    /**
     * 清除所有缓存
     */
    fun clearAllCache() {
        try {
            // A null listing, as for a missing or unreadable folder, ends without logging.
            val files = cacheDir.listFiles()
            if (files == null) return

            var deletedCount = 0
            for (file in files) {
                if (file.delete()) deletedCount++
            }
            FileLogger.d(TAG, "清除所有缓存完成，删除文件数: $deletedCount")
        } catch (e: Exception) {
            FileLogger.e(TAG, "清除缓存失败 $e")
        }
    }
    
    /**
     * 获取缓存大小（字节）
     */
    fun getCacheSize(): Long {
        // Any failure while listing or measuring is logged and reported as 0 bytes.
        return try {
            val files = cacheDir.listFiles()
            if (files == null) 0L
            else {
                var totalSize = 0L
                for (file in files) {
                    totalSize += file.length()
                }
                totalSize
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "获取缓存大小失败 $e")
            0L
        }
    }
}
