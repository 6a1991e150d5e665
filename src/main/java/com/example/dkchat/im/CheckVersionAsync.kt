/*
 * Background version check that needs only the Application and never shows a toast: HTTP errors,
 * empty data and exceptions are only logged or ignored. When the server reports a newer
 * latestVersion, it switches to the main thread and passes the data to showUpdateDialogIfVisible,
 * which decides whether a screen can show it.
 */
package com.example.dkchat.im

import android.app.Application
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.CheckVersionReq
import com.example.dkchat.utils.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "OpenIMInitializer"

/**
 * 异步版本检测
 */
suspend fun checkVersionAsync(app: Application) {
    try {
        FileLogger.d(TAG, "异步版本检测开始")
        val current = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        val api = RetrofitClient.api
        val response = api.checkVersion(CheckVersionReq("android", current))
        // Non-successful responses return without any log entry.
        if (!response.isSuccessful) {
            return
        }
        FileLogger.d(TAG, "异步版本检测成功")
        val data = response.body()?.data
        if (data == null) {
            FileLogger.e(TAG, "版本检测成功，但数据为空")
            return
        }
        val hasUpdate = OpenIMInitializer.compareVersions(data.latestVersion, current) > 0
        if (hasUpdate) {
            withContext(Dispatchers.Main) {
                showUpdateDialogIfVisible(data)
            }
        } else {
            FileLogger.i(TAG, "当前版本已是最新版: $current")
        }
    } catch (e: Exception) {
        FileLogger.e(TAG, "异步版本检测失败: ${e.message}")
    }
}
