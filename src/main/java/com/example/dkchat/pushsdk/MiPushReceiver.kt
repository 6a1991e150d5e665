/*
 * Receives Xiaomi push callbacks; only results of the register command change state, by saving a
 * successful registration ID through UserManager when it differs from the stored one.
 * Pass-through, arrived and clicked messages are only logged. Both onCommandResult and
 * onReceiveRegisterResult can save the ID, and the second also queries MiPushClient when the
 * result carries none.
 */
package com.example.dkchat.pushsdk

import android.content.Context
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.UserManager
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

/**
 * 小米推送 消息接收器
 */
class MiPushReceiver : PushMessageReceiver() {

    override fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {
        FileLogger.i("MiPush", "onReceivePassThroughMessage: $message")
    }

    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
        FileLogger.i("MiPush", "onNotificationMessageClicked: $message")
    }

    override fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {
        FileLogger.i("MiPush", "onNotificationMessageArrived: $message")
    }

    override fun onCommandResult(context: Context, message: MiPushCommandMessage) {
        val command = message.command
        val args = message.commandArguments
        // The first command argument holds the registration ID for a register command; a null or
        // empty argument list gives null here.
        val param0 = if (args != null && args.isNotEmpty()) args[0] else null
        val param1 = if (args != null && args.size > 1) args[1] else null
        // resultCode is converted with toInt and 0 counts as success; any other command or code
        // only reaches the log below.
        if ("register" == command && message.resultCode.toInt() == 0) {
            val regId = param0 ?: ""
            if (regId.isNotEmpty()) {
                if (UserManager.getPushToken(context) != regId) {
                    UserManager.setPushToken(context, regId)
                }
            }
        }
        FileLogger.i("MiPush", "onCommandResult: $message")
    }

    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        val command = message.command
        val args = message.commandArguments
        val param0 = if (args != null && args.isNotEmpty()) args[0] else null
        if ("register" == command) {
            if (message.resultCode.toInt() == 0) {
                val regId = param0 ?: ""
                // 如果返回结果中没有，主动再取一次
                val actualReg = if (regId.isNotEmpty()) regId else (MiPushClient.getRegId(context) ?: "")
                if (actualReg.isNotEmpty()) {
                    if (UserManager.getPushToken(context) != actualReg) {
                        UserManager.setPushToken(context, actualReg)
                    }
                    FileLogger.i("MiPush", "注册成功: ${actualReg.take(20)}...")
                }
            } else {
                FileLogger.w("MiPush", "注册失败: code=${message.resultCode} reason=${message.reason}")
            }
        }
    }
}
