/*
 * Reports the enable request with a toast. On HTTP success with code 10000 it also calls
 * refreshIndex(false, true); otherwise, including a null body, it shows the server msg or a fixed
 * fallback.
 */
package com.example.dkchat

import com.example.dkchat.network.BaseResponse
import com.example.dkchat.utils.ToastUtils
import retrofit2.Response

fun showEnableDayKeepResult(
    activity: DayKeepActivity,
    resp: Response<BaseResponse<Map<String, Any>>>
) {
    val body = resp.body()
    if (resp.isSuccessful && body?.code == 10000) {
        ToastUtils.showToast(activity, "已开启 Day Keep")
        activity.refreshIndex(false, true)
    } else {
        ToastUtils.showToast(activity, body?.msg ?: "开启失败")
    }
}
