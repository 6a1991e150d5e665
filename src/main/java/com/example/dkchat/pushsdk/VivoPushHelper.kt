/*
 * Sets up vivo push on vivo devices and stores the registration ID. After initialize, turnOnPush
 * is called, and each state change reported to its listener starts a getRegId query. A successful
 * query saves a non-empty ID through UserManager when it differs from the stored token, while an
 * empty ID or a failure is only logged.
 */
package com.example.dkchat.pushsdk

import android.app.Application
import android.os.Build
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.UserManager
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener

object VivoPushHelper {
    fun initAndRegister(app: Application) {
        val brand = Build.MANUFACTURER.lowercase()
        val model = Build.BRAND.lowercase()
        // Set-up continues only when the lowercased manufacturer or brand contains vivo; other
        // devices return at once.
        if (!(brand.contains("vivo") || model.contains("vivo"))) return
        try {
            // 初始化并开启推送
            val config = PushConfig.Builder()
                .agreePrivacyStatement(true)
                .build()
            PushClient.getInstance(app).initialize(config)
            PushClient.getInstance(app).turnOnPush(object : IPushActionListener {
                // The state value is only logged; getRegId runs for every state reported.
                override fun onStateChanged(state: Int) {
                    FileLogger.i("VivoPush", "turnOnPush state=$state")
                    // 查询regId
                    try {
                        PushClient.getInstance(app).getRegId(object: IPushQueryActionListener {
                            override fun onSuccess(regId: String?) {
                                if (!regId.isNullOrEmpty()) {
                                    if (UserManager.getPushToken(app) != regId) {
                                        UserManager.setPushToken(app, regId)
                                    }
                                    FileLogger.i("VivoPush", "regId: ${regId.take(20)}...")
                                } else {
                                    FileLogger.w("VivoPush", "regId empty or null")
                                }
                            }

                            override fun onFail(errCode: Int?) {
                                // A null error code is logged as -1.
                                FileLogger.e("VivoPush", "getRegId fail code=${errCode ?: -1}")
                            }
                        })
                    } catch (_: Exception) {}
                }
            })
        } catch (e: Exception) {
            FileLogger.e("VivoPush", "init error: ${e.message}")
        }
    }
}
