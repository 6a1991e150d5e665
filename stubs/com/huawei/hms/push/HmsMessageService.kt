package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.UUID

/**
 * Stand-in for Huawei's HMS push service (com.huawei.hms.push, served by no registry here). When the
 * service is created it is handed its push token, derived from the app's package name, as the push
 * core would hand it; there is no push server, so no message arrives.
 */
open class HmsMessageService : Service() {
    override fun onCreate() {
        super.onCreate()
        onNewToken(UUID.nameUUIDFromBytes("hms:$packageName".toByteArray()).toString())
    }

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}
}

/** Stand-in for an HMS push message: its data payload. */
class RemoteMessage(val data: String?)
