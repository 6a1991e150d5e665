/*
 * Handles Honor push callbacks: a new token replaces the stored push token only when it differs,
 * and each message's ID and data are written to both the file log and Logcat.
 */
package com.example.dkchat.pushsdk

import android.util.Log
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.UserManager
import com.hihonor.push.sdk.HonorPushDataMsg

class HonorMessageService : com.hihonor.push.sdk.HonorMessageService() {
    override fun onNewToken(pushToken: String) {
        // 保存 token
        if (UserManager.getPushToken(this) != pushToken) {
            UserManager.setPushToken(this, pushToken)
        }
        // Only the first 20 characters of the token are logged.
        FileLogger.i("HonorPush", "onNewToken: ${pushToken.take(20)}...")
        Log.d("HonorPush", "onNewToken: ${pushToken.take(20)}...")
    }

    override fun onMessageReceived(msg: HonorPushDataMsg) {
        FileLogger.i("HonorPushMsg", "id=${msg.msgId} data=${msg.data}")
        Log.d("HonorPushMsg", "id=${msg.msgId} data=${msg.data}")
    }
}
