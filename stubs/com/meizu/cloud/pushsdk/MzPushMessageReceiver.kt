package com.meizu.cloud.pushsdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus
import java.util.UUID

/**
 * Stand-in for Meizu's push SDK (com.meizu.cloud.pushsdk, served by no registry here). The push
 * service's broadcast to the app's receiver is its registration answer, with a pushId derived from the
 * app's package name. There is no push server, so no message arrives.
 */
abstract class MzPushMessageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        onRegisterStatus(context, RegisterStatus(UUID.nameUUIDFromBytes("meizu:${context.packageName}".toByteArray()).toString()))
    }

    open fun onRegisterStatus(context: Context, registerStatus: RegisterStatus) {}
    open fun onUnRegisterStatus(context: Context, unRegisterStatus: UnRegisterStatus) {}
    open fun onPushStatus(context: Context, pushSwitchStatus: PushSwitchStatus) {}
    open fun onSubTagsStatus(context: Context, subTagsStatus: SubTagsStatus) {}
    open fun onSubAliasStatus(context: Context, subAliasStatus: SubAliasStatus) {}
    open fun onNotificationClicked(context: Context, mzPushMessage: MzPushMessage) {}
    open fun onNotificationArrived(context: Context, mzPushMessage: MzPushMessage) {}
}

/** The switch and its state live on the vendor's push server, which is not here: both calls do nothing. */
object PushManager {
    fun switchPush(context: Context, appId: String, appKey: String, pushId: String, pushType: Int, switcher: Boolean) {}
    fun checkPush(context: Context, appId: String, appKey: String, pushId: String) {}
}
