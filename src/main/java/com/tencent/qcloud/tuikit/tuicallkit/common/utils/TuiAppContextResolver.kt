/*
 * Finds an application Context by trying TUIConfig, then TUILogin, then
 * ActivityThread.currentApplication by reflection, returning the first hit's applicationContext;
 * if none yields one it throws.
 */
package com.tencent.qcloud.tuikit.tuicallkit.common.utils

import android.content.Context
import com.tencent.qcloud.tuicore.TUIConfig
import com.tencent.qcloud.tuicore.TUILogin

object TuiAppContextResolver {

    fun requireApplicationContext(): Context {
        TUIConfig.getAppContext()?.applicationContext?.let { return it }
        // A throwing TUILogin falls through to the next source.
        try {
            TUILogin.getAppContext()?.applicationContext?.let { return it }
        } catch (_: Throwable) {
        }
        try {
            // ActivityThread is hidden platform API, so it is reached reflectively; any failure
            // here ends in the throw below.
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val currentApplication = activityThreadClass.getMethod("currentApplication")
            val app = currentApplication.invoke(null) as? Context
            if (app != null) {
                return app.applicationContext
            }
        } catch (_: Throwable) {
        }
        throw IllegalStateException(
            "TUICallKit: Application context missing. Call TUIConfig.init(applicationContext) from " +
                "Application.attachBaseContext/onCreate before using TUICallKit."
        )
    }
}
