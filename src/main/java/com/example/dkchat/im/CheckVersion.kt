/*
 * Asks the server whether a newer Android build exists and reacts on the main thread. A newer
 * latestVersion always opens the update dialog. Request failures, empty data and the up-to-date
 * case show a toast only when manual is true, so automatic checks stay silent. The installed
 * versionName is sent with the platform string "android", and OpenIMInitializer.compareVersions
 * decides whether the remote version is newer. Exceptions from any step are logged and not
 * rethrown.
 */
package com.example.dkchat.im

import android.app.Activity
import android.content.Context
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.CheckVersionReq
import com.example.dkchat.utils.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "OpenIMInitializer"

/**
 * 版本检测 (suspend)
 */
internal suspend fun checkVersion(manual: Boolean, app: Context, activity: Activity) {
    try {
        FileLogger.e(TAG, "版本检测开始 (manual=$manual)")
        // A missing versionName becomes an empty string, which is both sent to the server and
        // compared against latestVersion.
        val current = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        val api = RetrofitClient.api
        val response = api.checkVersion(CheckVersionReq("android", current))
        if (!response.isSuccessful) {
            // HTTP 错误：只在手动检测时提示
            if (manual) {
                // Toasts must be shown on the main thread, so only the toast call switches to
                // Dispatchers.Main.
                withContext(Dispatchers.Main) {
                    com.example.dkchat.utils.ToastUtils.showShort(activity, "获取版本失败")
                }
            }
            return
        }
        FileLogger.e(TAG, "版本检测成功")
        val data = response.body()?.data
        if (data == null) {
            // 数据为空：只在手动检测时提示
            FileLogger.e(TAG, "版本检测成功，但数据为空")
            if (manual) {
                withContext(Dispatchers.Main) {
                    com.example.dkchat.utils.ToastUtils.showShort(activity, "获取版本失败")
                }
            }
            return
        }
        // Only a strictly positive result counts as an update; equal versions (result 0) go to the
        // up-to-date branch.
        val hasUpdate = OpenIMInitializer.compareVersions(data.latestVersion, current) > 0

        if (hasUpdate) {
            // 有新版本，显示更新提示
            withContext(Dispatchers.Main) {
                OpenIMInitializer.showUpdateDialog(activity, data)
            }
        } else {
            FileLogger.i(TAG, "当前版本已是最新版: $current")
            // 版本是最新的，只在手动点击时显示
            if (manual) {
                withContext(Dispatchers.Main) {
                    com.example.dkchat.utils.ToastUtils.showShort(activity, "当前版本已是最新版")
                }
            }
        }
    } catch (e: Exception) {
        FileLogger.e(TAG, "版本检测失败: ${e.message}")
        // 请求异常：只在手动检测时提示
        if (manual) {
            withContext(Dispatchers.Main) {
                com.example.dkchat.utils.ToastUtils.showShort(activity, "获取版本失败")
            }
        }
    }
}
