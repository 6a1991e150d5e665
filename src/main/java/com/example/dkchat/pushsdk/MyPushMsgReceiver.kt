/*
 * Receives Meizu push callbacks, of which only onRegisterStatus acts. A non-empty pushId is saved
 * through UserManager when it changes. switchPush is then called to turn notification push on, and
 * checkPush to query the switch state, both using the app ID, the app key and that token. The
 * remaining callbacks only log what they receive.
 */
package com.example.dkchat.pushsdk

import android.content.Context
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.UserManager
import com.meizu.cloud.pushsdk.MzPushMessageReceiver
import com.meizu.cloud.pushsdk.PushManager
import com.meizu.cloud.pushsdk.handler.MzPushMessage
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus

class MyPushMsgReceiver : MzPushMessageReceiver() {

    override fun onRegisterStatus(context: Context, registerStatus: RegisterStatus) {
        // 记录日志
        FileLogger.i("MzPush", "onRegisterStatus: $registerStatus")
        val token = registerStatus.pushId
        // A null or empty pushId skips both the save and the switchPush and checkPush calls,
        // leaving only the log entry above.
        if (!token.isNullOrEmpty()) {
            if (UserManager.getPushToken(context) != token) {
                UserManager.setPushToken(context, token)
            }
            // 调用 switchPush 与 checkPush
            try {
                val appId = "YOUR_MEIZU_APP_ID"
                val appKey = "YOUR_MEIZU_APP_KEY"
                // An empty ID or key takes the warning branch instead of calling the SDK.
                if (appId.isNotEmpty() && appKey.isNotEmpty()) {
                    FileLogger.i("MzPush", "调用switchPush开启通知推送")
                    PushManager.switchPush(context, appId, appKey, token, 0, true)
                    FileLogger.i("MzPush", "调用checkPush查询开关状态")
                    // checkPush runs only after switchPush has returned without throwing, since
                    // both sit in the same try.
                    PushManager.checkPush(context, appId, appKey, token)
                } else {
                    FileLogger.w("MzPush", "switchPush略过：appId/appKey为空")
                }
            } catch (e: Exception) {
                // An exception from either call is only logged, and the receiver returns normally.
                FileLogger.e("MzPush", "switchPush/checkPush 调用异常: ${e.message}")
            }
        }
    }

    override fun onUnRegisterStatus(context: Context, unRegisterStatus: UnRegisterStatus) {
        FileLogger.i("MzPush", "onUnRegisterStatus: code=${unRegisterStatus.code}")
    }

    override fun onPushStatus(context: Context, pushSwitchStatus: PushSwitchStatus) {
        FileLogger.i("MzPush", "onPushStatus: $pushSwitchStatus")
    }

    override fun onSubTagsStatus(context: Context, subTagsStatus: SubTagsStatus) {
        FileLogger.i("MzPush", "onSubTagsStatus: $subTagsStatus")
    }

    override fun onSubAliasStatus(context: Context, subAliasStatus: SubAliasStatus) {
        FileLogger.i("MzPush", "onSubAliasStatus: $subAliasStatus")
    }

    override fun onNotificationClicked(context: Context, mzPushMessage: MzPushMessage) {
        FileLogger.i("MzPush", "onNotificationClicked: $mzPushMessage")
    }

    override fun onNotificationArrived(context: Context, mzPushMessage: MzPushMessage) {
        FileLogger.i("MzPush", "onNotificationArrived: $mzPushMessage")
    }
}
