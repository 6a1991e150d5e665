/*
 * Keeps a local list of DownloadManager downloads in SharedPreferences as one Gson JSON array, so
 * the app can list them later with live progress. Each public call that touches storage first runs
 * ensureInitialized, and readMutableTasks and writeTasks then load and save the whole list each
 * time. recordEnqueued stores a pending entry and then calls refreshOne. refreshOne and refreshAll
 * merge stored tasks with the row queryOne reads from DownloadManager and rewrite storage only
 * when a task differs. getSnapshot and refreshAll return the list newest first by createdAt.
 */
package com.example.dkchat.utils

import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object DownloadTaskStore {
    private const val PREF_NAME = "download_task_prefs"
    private const val KEY_TASKS = "tasks"

    /**
     * Null until ensureInitialized runs; the read and write helpers use safe calls, so before that
     * a read gives an empty list and a write does nothing.
     */
    private var prefs: SharedPreferences? = null
    private val gson = Gson()

    /**
     * One stored download. status, reason, bytesSoFar, totalBytes and localUri mirror
     * DownloadManager columns, while url, fileName, createdAt and destinationSubPath come only
     * from recordEnqueued. The refresh methods use data class equality to detect a change.
     */
    data class Task(
        val downloadId: Long,
        val fileName: String,
        val url: String?,
        val createdAt: Long,
        val destinationSubPath: String?,
        val mimeType: String?,
        val status: Int,
        val reason: Int?,
        val bytesSoFar: Long,
        val totalBytes: Long,
        val localUri: String?
    )

    fun ensureInitialized(context: Context) {
        if (prefs != null) return
        // The application context is used because these preferences live as long as the process,
        // not as long as the calling component.
        val app = context.applicationContext
        prefs = app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun recordEnqueued(
        context: Context,
        downloadId: Long,
        url: String?,
        fileName: String,
        destinationSubPath: String?,
        mimeType: String?
    ) {
        ensureInitialized(context)
        val now = System.currentTimeMillis()
        val tasks = readMutableTasks()
        // A repeated downloadId replaces the old entry in place instead of adding a duplicate,
        // which resets createdAt and the progress fields.
        val index = tasks.indexOfFirst { it.downloadId == downloadId }
        val newTask = Task(
            downloadId = downloadId,
            fileName = fileName,
            url = url,
            createdAt = now,
            destinationSubPath = destinationSubPath,
            mimeType = mimeType,
            status = DownloadManager.STATUS_PENDING,
            reason = null,
            bytesSoFar = 0L,
            totalBytes = 0L,
            localUri = null
        )
        if (index >= 0) {
            tasks[index] = newTask
        } else {
            tasks.add(newTask)
        }
        writeTasks(tasks)
        // Refreshing right away lets the stored entry take whatever status DownloadManager already
        // reports, for example RUNNING instead of the initial PENDING.
        refreshOne(context, downloadId)
    }

    fun refreshAll(context: Context): List<Task> {
        ensureInitialized(context)
        val tasks = readMutableTasks()
        if (tasks.isEmpty()) return emptyList()
        val dm = context.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        var changed = false
        // Each task costs one DownloadManager query, so a list of 20 tasks means 20 queries per
        // call.
        for (i in tasks.indices) {
            val updated = queryOne(dm, tasks[i])
            if (updated != tasks[i]) {
                tasks[i] = updated
                changed = true
            }
        }
        if (changed) writeTasks(tasks)
        // Only the returned copy is sorted; storage keeps insertion order.
        return tasks.sortedByDescending { it.createdAt }
    }

    fun refreshOne(context: Context, downloadId: Long): Task? {
        ensureInitialized(context)
        val tasks = readMutableTasks()
        val index = tasks.indexOfFirst { it.downloadId == downloadId }
        // An id that was never recorded gives null without querying DownloadManager.
        if (index < 0) return null
        val dm = context.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val updated = queryOne(dm, tasks[index])
        if (updated != tasks[index]) {
            tasks[index] = updated
            writeTasks(tasks)
        }
        return updated
    }

    fun getSnapshot(context: Context): List<Task> {
        ensureInitialized(context)
        return readMutableTasks().sortedByDescending { it.createdAt }
    }

    /**
     * Any exception, such as a missing column from getColumnIndexOrThrow, returns the task exactly
     * as stored.
     */
    private fun queryOne(dm: DownloadManager, task: Task): Task {
        return try {
            val cursor: Cursor? = dm.query(DownloadManager.Query().setFilterById(task.downloadId))
            if (cursor != null && cursor.moveToFirst()) {
                val statusIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                val reasonIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
                val bytesIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                val totalIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                val uriIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)

                val status = cursor.getInt(statusIdx)
                val reason = cursor.getInt(reasonIdx)
                val bytesSoFar = cursor.getLong(bytesIdx)
                val totalBytes = cursor.getLong(totalIdx)
                val localUri = cursor.getString(uriIdx)
                // The media type is read in its own try so that a failure here keeps the stored
                // mimeType instead of discarding the whole row.
                val mimeType = try {
                    cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE))
                } catch (_: Exception) {
                    null
                }

                cursor.close()
                task.copy(
                    status = status,
                    reason = reason,
                    bytesSoFar = bytesSoFar,
                    totalBytes = totalBytes,
                    localUri = localUri,
                    mimeType = mimeType ?: task.mimeType
                )
            } else {
                // With no row for this id, the copy carries the same values, so the caller sees no
                // change and nothing is rewritten.
                cursor?.close()
                task.copy(
                    status = task.status,
                    reason = task.reason
                )
            }
        } catch (_: Exception) {
            task
        }
    }

    /**
     * Does not touch storage, so it needs no ensureInitialized; any exception gives null.
     */
    fun resolveDownloadedUri(context: Context, downloadId: Long): Uri? {
        return try {
            val dm = context.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.getUriForDownloadedFile(downloadId)
        } catch (_: Exception) {
            null
        }
    }

    private fun readMutableTasks(): MutableList<Task> {
        val json = prefs?.getString(KEY_TASKS, null) ?: return mutableListOf()
        // A blank or unparsable stored string counts as an empty list, and the next write
        // overwrites it.
        if (json.isBlank()) return mutableListOf()
        return try {
            val type = object : TypeToken<MutableList<Task>>() {}.type
            gson.fromJson(json, type) ?: mutableListOf()
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    private fun writeTasks(tasks: List<Task>) {
        try {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the next readMutableTasks already sees this list.
            prefs?.edit()?.putString(KEY_TASKS, gson.toJson(tasks))?.apply()
        } catch (_: Exception) {
        }
    }
}
