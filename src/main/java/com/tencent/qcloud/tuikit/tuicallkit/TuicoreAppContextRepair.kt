/*
 * Makes sure TUIConfig holds an application context: it calls TUIConfig.init and, only if
 * getAppContext still returns null, writes its static fields by reflection.
 */
package com.tencent.qcloud.tuikit.tuicallkit

import android.content.Context
import com.tencent.qcloud.tuicore.TUIConfig

internal object TuicoreAppContextRepair {

    @JvmStatic
    fun ensure(context: Context) {
        val appCtx = context.applicationContext ?: return
        // Errors from init are ignored so the check and fallback below still run.
        try {
            TUIConfig.init(appCtx)
        } catch (_: Throwable) {
        }
        if (TUIConfig.getAppContext() != null) {
            return
        }
        // init did not take effect; set TUIConfig's private fields directly
        try {
            val tuiConfigClass = Class.forName("com.tencent.qcloud.tuicore.TUIConfig")
            val ctxField = tuiConfigClass.getDeclaredField("appContext")
            ctxField.isAccessible = true
            ctxField.set(null, appCtx)
            // Also sets the initialized flag; any reflection failure, such as a missing field, is
            // ignored.
            val initializedField = tuiConfigClass.getDeclaredField("initialized")
            initializedField.isAccessible = true
            initializedField.setBoolean(null, true)
        } catch (_: Throwable) {
        }
    }
}
