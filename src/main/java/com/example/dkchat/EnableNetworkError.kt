/*
 * Shows a fixed network-error toast on the given activity.
 */
package com.example.dkchat

import com.example.dkchat.utils.ToastUtils

fun showEnableNetworkError(activity: DayKeepActivity) {
    ToastUtils.showToast(activity, "网络错误")
}
