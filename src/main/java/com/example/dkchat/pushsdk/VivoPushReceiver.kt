/*
 * Receives vivo push callbacks. A newly issued registration id is stored through UserManager, and
 * pass-through and foreground notification messages are only written to FileLogger.
 */
package com.example.dkchat.pushsdk

import android.content.Context
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.UserManager
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

/**
 * vivo 推送消息接收类，继承OpenClientPushMessageReceiver，重写相关抽象方法，见下方代码注释
 */
class VivoPushReceiver : OpenClientPushMessageReceiver() {
    /**
     * 推送regId
     */
    override fun onReceiveRegId(context: Context, regId: String) {
        // The token is written only when it differs from the stored one, so a repeated id leaves
        // storage unchanged.
        if (UserManager.getPushToken(context) != regId) {
            UserManager.setPushToken(context, regId)
        }
        // Only the first 20 characters of the id are logged, and a shorter id is logged whole.
        FileLogger.i("VivoPush", "onReceiveRegId: ${regId.take(20)}...")
    }

    /**
     * 透传信息回调
     */
    override fun onTransmissionMessage(
        context: Context,
        msg: UnvarnishedMessage
    ) {
        FileLogger.i("VivoPushMsg", "data=${msg.message}")
    }

    /**
     * 前台通知到达回调
     */
    override fun onForegroundMessageArrived(msg: UPSNotificationMessage) {
        FileLogger.i("VivoPushMsg", "foreground title=${msg.title} content=${msg.content}")
    }
}
