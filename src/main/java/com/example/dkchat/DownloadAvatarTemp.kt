/*
 * Downloads the image at a URL with a GET request into a new file under the cache's avatar_check
 * folder and returns that file. A non-200 status returns null, and a failed copy deletes the
 * partial file and rethrows.
 */
package com.example.dkchat

import android.content.Context

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 下载头像到临时目录
 */
fun downloadAvatarTemp(avatarUrl: String, ctx: Context): File? {
    val connection = URL(avatarUrl).openConnection() as HttpURLConnection
    // With these 10-second limits, a stalled server raises a SocketTimeoutException, an
    // IOException, instead of blocking the caller indefinitely.
    connection.connectTimeout = 10000
    connection.readTimeout = 10000
    connection.requestMethod = "GET"

    // Any other status, even another 2xx such as 204, gives null before any file is created.
    if (connection.responseCode != 200) {
        connection.disconnect()
        return null
    }

    val tempDir = File(ctx.cacheDir, "avatar_check").apply { if (!exists()) mkdirs() }
    // The timestamp keeps repeated downloads from overwriting each other; only a failed copy is
    // deleted here.
    val tempFile = File(tempDir, "current_avatar_${System.currentTimeMillis()}.jpg")

    try {
        connection.inputStream.use { inputStream ->
            FileOutputStream(tempFile).use { outputStream ->
                val buffer = ByteArray(4096)
                var bytesRead: Int
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }
                outputStream.flush()
            }
        }
    } catch (e: IOException) {
        tempFile.delete()
        throw e
    } finally {
        // The finally block disconnects after both success and a rethrown copy failure.
        connection.disconnect()
    }

    return tempFile
}
