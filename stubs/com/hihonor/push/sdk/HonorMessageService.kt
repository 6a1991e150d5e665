package com.hihonor.push.sdk

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.UUID

/**
 * Stand-in for Honor's push service (com.hihonor.push.sdk, served by no registry here). When the
 * service is created it is handed its push token, derived from the app's package name, as the push
 * service would hand it; there is no push server, so no message arrives.
 */
open class HonorMessageService : Service() {
    override fun onCreate() {
        super.onCreate()
        onNewToken(UUID.nameUUIDFromBytes("honor:$packageName".toByteArray()).toString())
    }

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(pushToken: String) {}

    open fun onMessageReceived(msg: HonorPushDataMsg) {}
}

/** Stand-in for a Honor data message: its id and payload. */
class HonorPushDataMsg(val msgId: Long, val data: String?)
