/*
 * Saves a food choice on the IO dispatcher and toasts the outcome. The loading indicator stays on
 * only for the duration of the call.
 */
package com.example.dkchat

import android.view.View
import com.example.dkchat.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveFoodRecord(activity: DayKeepActivity, food: String) {
    activity.setLoadingStatus(true)
    try {

        val response = withContext(Dispatchers.IO) { saveFoodRecordCall(food) }
        // Success needs both an HTTP success status and a body code of 10000; only then is the
        // index refreshed and the dialog hidden.
        if (response.isSuccessful && response.body()?.code == 10000) {
            ToastUtils.showToast(activity, "已记录: $food")
            activity.refreshIndex()
            activity.dialogContainer.visibility = View.GONE
            activity.dialogContainer.setBackgroundColor(0)
        } else {
            // Falls back to a fixed message when the body or its msg is null.
            val msg = response.body()?.msg ?: "保存失败"
            ToastUtils.showToast(activity, msg)
        }
    } catch (e: Exception) {
        ToastUtils.showToast(activity, "网络错误")
    } finally {
        // Runs on success, failure and exception alike, so loading is switched off.
        activity.setLoadingStatus(false)
    }
}
