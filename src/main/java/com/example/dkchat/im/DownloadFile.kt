/*
 * Downloads a URL into the "forward_files" folder of the app cache on the IO dispatcher. It
 * returns the absolute path, or null on any failure. A non-empty file already stored under the
 * same name is reused without a request. New data is streamed into a ".part" file and renamed to
 * the final name only after the stream ends.
 */
package com.example.dkchat.im

import com.example.dkchat.utils.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

private const val TAG = "OpenIMInitializer"

/**
 * 下载文件到缓存目录
 */
suspend fun downloadFile(fileName: String?, urlStr: String): String? = withContext(Dispatchers.IO) {
    try {
        val app = OpenIMInitializer.application
        val dir = File(app.cacheDir, "forward_files")
        if (!dir.exists()) dir.mkdirs()
        
        // A null or empty name falls back to "file_" plus the current milliseconds, which is
        // unlikely to match a cached file, so such calls normally download.
        val name = if (!fileName.isNullOrEmpty()) fileName else "file_${System.currentTimeMillis()}"
        val file = File(dir, name)
        // Rejects names that resolve outside dir, such as "../x". Because of the separator suffix,
        // a name that resolves to dir itself is rejected too.
        if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
            FileLogger.e(TAG, "Download failed: invalid file name $name")
            return@withContext null
        }
        
        // If exists, return
        if (file.exists() && file.length() > 0) {
            return@withContext file.absolutePath
        }

        val url = java.net.URL(urlStr)
        val connection = url.openConnection() as java.net.HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        connection.connect()
        
        try {
        // Any status other than 200 yields null without reading the body.
        if (connection.responseCode == java.net.HttpURLConnection.HTTP_OK) {
            // Data goes to a temporary file first so that only a complete download takes the final name.
            val tmp = File(dir, "$name.part")
            try {
                connection.inputStream.use { input ->
                    FileOutputStream(tmp).use { output ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                        }
                    }
                }
            } catch (e: Exception) {
                // On a stream error the partial data is removed and the error rethrown, so the
                // outer catch logs it and returns null.
                tmp.delete()
                throw e
            }
            // If the rename fails, the temp file is deleted and null is returned.
            if (tmp.renameTo(file)) {
                file.absolutePath
            } else {
                tmp.delete()
                null
            }
        } else {
            null
        }
        } finally {
            // Runs after success, non-200 responses and thrown errors alike.
            connection.disconnect()
        }
    } catch (e: Exception) {
        FileLogger.e(TAG, "Download failed: $e")
        null
    }
}
