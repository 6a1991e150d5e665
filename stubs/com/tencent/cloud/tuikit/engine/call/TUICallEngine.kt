package com.tencent.cloud.tuikit.engine.call

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tencent.cloud.tuikit.engine.common.TUICommonDefine
import com.tencent.qcloud.tuicore.TUILogin
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the Tencent call engine (TRTC underneath; served by no registry here). A call needs a
 * user logged in through TUILogin. It is placed and reported to the observers on the main thread:
 * each callee is invited, and as no other device can answer here, after RING_TIMEOUT_MS each callee
 * gives no response and the call ends with reason Timeout.
 */
class TUICallEngine private constructor() {
    companion object {
        const val RING_TIMEOUT_MS = 30_000L
        private val instance = TUICallEngine()

        @JvmStatic
        fun createInstance(context: Context) = instance
    }

    private val handler = Handler(Looper.getMainLooper())
    private val observers = CopyOnWriteArrayList<TUICallObserver>()

    fun addObserver(observer: TUICallObserver) {
        observers.addIfAbsent(observer)
    }

    internal fun calls(userIds: List<String>, mediaType: TUICallDefine.MediaType, callback: TUICommonDefine.Callback?) {
        val caller = TUILogin.getLoginUser()
        if (caller == null || userIds.isEmpty()) {
            handler.post { callback?.onError(-1, if (caller == null) "not logged in" else "no callee") }
            return
        }
        val callId = "$caller-${System.currentTimeMillis()}"
        handler.post {
            callback?.onSuccess()
            userIds.forEach { id -> observers.forEach { it.onUserInviting(id) } }
        }
        handler.postDelayed({
            userIds.forEach { id -> observers.forEach { it.onUserNoResponse(id) } }
            val extraInfo = TUICallDefine.CallObserverExtraInfo()
            observers.forEach { it.onCallEnd(callId, mediaType, TUICallDefine.CallEndReason.Timeout, userIds[0], 0, extraInfo) }
        }, RING_TIMEOUT_MS)
    }
}
