package com.xiaomi.mipush.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.UUID

/**
 * Stand-in for Xiaomi's MiPush SDK (com.xiaomi.mipush.sdk, served by no registry here). The push
 * service's broadcast to the app's receiver is its registration answer: a successful "register"
 * command whose argument is the regId, derived from the app's package name. There is no push server,
 * so no message arrives.
 */
abstract class PushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        onReceiveRegisterResult(context, MiPushCommandMessage("register", listOfNotNull(MiPushClient.getRegId(context)), 0, null))
    }

    open fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {}
    open fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {}
    open fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {}
    open fun onCommandResult(context: Context, message: MiPushCommandMessage) {}
    open fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {}
}

object MiPushClient {
    fun getRegId(context: Context): String? = UUID.nameUUIDFromBytes("mipush:${context.packageName}".toByteArray()).toString()
}

data class MiPushMessage(val content: String?)

data class MiPushCommandMessage(val command: String?, val commandArguments: List<String>?, val resultCode: Long, val reason: String?)
