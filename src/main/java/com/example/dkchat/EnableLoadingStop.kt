/*
 * Ends the enable request's loading state by calling setLoadingStatus(false).
 */
package com.example.dkchat

fun stopEnableLoading(activity: DayKeepActivity) {
    activity.setLoadingStatus(false)
}
