/*
 * Reports byte sizes of app storage areas under filesDir and clears folder contents.
 * calculateMediaSize adds the recursive size of the coil_disk_cache folder to the size reported by
 * VideoCacheManager. calculateOpenIMSize measures only the openim folder. Both use getFolderSize,
 * which walks the tree recursively, and deleteFolderContents removes a folder's contents the same
 * way.
 */
package com.example.dkchat.utils

import android.content.Context
import java.io.File

object StorageUtils {

    fun calculateCacheSize(context: Context): Long {
        return 0L
    }

    fun calculateMediaSize(context: Context): Long {
        var size = 0L
        val filesDir: File? = context.filesDir
        if (filesDir != null) {
            val folder = File(filesDir, "coil_disk_cache")
            if (folder.exists()) {
                size = getFolderSize(folder)
            }
        }
        // The video cache size is added even when the coil folder is missing.
        size += VideoCacheManager.getInstance(context).getCacheSize()
        return size
    }

    fun calculateOpenIMSize(context: Context): Long {
        val filesDir: File? = context.filesDir
        if (filesDir != null) {
            val folder = File(filesDir, "openim")
            if (folder.exists()) {
                return getFolderSize(folder)
            }
        }
        return 0L
    }

    fun getFolderSize(file: File): Long {
        // Sums file lengths recursively; directory entries add nothing themselves, and a directory
        // whose listFiles returns null counts as 0.
        if (!file.exists()) return 0L
        // 出错时返回已累计的大小
        var size = 0L
        return try {
            if (file.isDirectory) {
                file.listFiles()?.forEach { child ->
                    size += getFolderSize(child)
                }
                size
            } else {
                file.length()
            }
        } catch (e: Exception) {
            size
        }
    }

    /**
     * Deletes depth-first, so each subdirectory is empty before its own delete is called; dir
     * itself is kept. An exception stops the remaining deletions.
     */
    fun deleteFolderContents(dir: File) {
        if (!dir.exists() || !dir.isDirectory) return
        try {
            dir.listFiles()?.forEach { file ->
                if (file.isDirectory) {
                    deleteFolderContents(file)
                }
                file.delete()
            }
        } catch (e: Exception) {
            // 忽略删除失败
        }
    }
}
