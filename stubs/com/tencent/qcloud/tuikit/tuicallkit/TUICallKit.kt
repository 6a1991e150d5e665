package com.tencent.qcloud.tuikit.tuicallkit

import android.content.Context
import com.tencent.cloud.tuikit.engine.call.TUICallDefine
import com.tencent.cloud.tuikit.engine.call.TUICallEngine
import com.tencent.cloud.tuikit.engine.common.TUICommonDefine

/**
 * Stand-in for TUICallKit (Tencent's call UI kit, served by no registry here): places calls through
 * the stand-in TUICallEngine, which reports their events to its observers. It has no call screen or
 * float window.
 */
class TUICallKit private constructor(private val engine: TUICallEngine) {
    companion object {
        private var instance: TUICallKit? = null

        @JvmStatic
        @Synchronized
        fun createInstance(context: Context) =
            instance ?: TUICallKit(TUICallEngine.createInstance(context)).also { instance = it }
    }

    fun enableFloatWindow(enable: Boolean) {}

    fun calls(userIdList: List<String>, mediaType: TUICallDefine.MediaType, params: TUICallDefine.CallParams?, callback: TUICommonDefine.Callback?) {
        engine.calls(userIdList, mediaType, callback)
    }
}
