package com.tencent.qcloud.tuicore

import android.content.Context

/**
 * Stand-in for TUICore's TUIConfig (Tencent TUIKit, served by no registry here): holds the app
 * context. The app's TuicoreAppContextRepair writes the private static fields appContext and
 * initialized by reflection, so they keep those names.
 */
object TUIConfig {
    private var appContext: Context? = null
    private var initialized = false

    fun init(context: Context) {
        if (initialized) return
        appContext = context.applicationContext ?: context
        initialized = true
    }

    fun getAppContext(): Context? = appContext
}
