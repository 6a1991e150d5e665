/*
 * Handles HMS push callbacks: a new token replaces the stored push token only when it differs, and
 * each received message's data is only written to the log.
 */
package com.example.dkchat.pushsdk

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.UserManager
import com.huawei.hms.push.RemoteMessage

class HmsMessageService : com.huawei.hms.push.HmsMessageService() {
    override fun onNewToken(token: String) {
        try {
            if (UserManager.getPushToken(this) != token) {
                UserManager.setPushToken(this, token)
            }
            FileLogger.i("HmsPush", "onNewToken: ${token.take(20)}...")
        } catch (e: Exception) {
            FileLogger.e("HmsPush", "保存HMS Token异常: ${e.message}")
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        FileLogger.i("HmsPush", "onMessageReceived: ${remoteMessage.data}")
    }
}
