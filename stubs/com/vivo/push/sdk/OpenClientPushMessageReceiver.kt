package com.vivo.push.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vivo.push.PushClient
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage

/**
 * Stand-in for vivo push's message receiver (served by no registry here). The push service's broadcast
 * to the app's receiver hands it the regId; there is no push server, so no message arrives.
 */
abstract class OpenClientPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        onReceiveRegId(context, PushClient.getInstance(context).regId())
    }

    open fun onReceiveRegId(context: Context, regId: String) {}
    open fun onTransmissionMessage(context: Context, msg: UnvarnishedMessage) {}
    open fun onForegroundMessageArrived(msg: UPSNotificationMessage) {}
}
