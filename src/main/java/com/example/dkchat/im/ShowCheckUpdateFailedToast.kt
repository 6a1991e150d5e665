/*
 * Shows a toast with the HTTP status message of a Retrofit version-check response when the update
 * check request fails.
 */
package com.example.dkchat.im

import android.app.Activity
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.CheckVersionData
import retrofit2.Response

/**
 * 显示检查更新失败 Toast
 */
internal fun showCheckUpdateFailedToast(
    activity: Activity,
    response: Response<BaseResponse<CheckVersionData>>
) {
    com.example.dkchat.utils.ToastUtils.showToast(activity, "检查更新失败: ${response.message()}")
}
