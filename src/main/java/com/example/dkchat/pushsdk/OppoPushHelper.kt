/*
 * Sets up OPPO push on OPPO, OnePlus or realme devices and stores the registration ID it returns.
 * Control runs from a device check through SDK init, a support check, setting the callback and
 * reading the app key and secret from BuildConfig, to register; an unsupported device, a missing
 * value or an exception returns early. The callback saves a non-empty ID when the response code is
 * 0 and it differs from the stored token, and its other methods only log. Notification permission
 * is requested last, only after register was called.
 */
package com.example.dkchat.pushsdk

import android.app.Application
import android.os.Build
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.UserManager
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService

object OppoPushHelper {
    fun initAndRegister(app: Application) {
        val brand = Build.BRAND.lowercase()
        val manufacturer = Build.MANUFACTURER.lowercase()
        // Manufacturer and brand are lowercased and matched by substring; on any other device the
        // method returns without touching the SDK.
        if (!(manufacturer.contains("oppo") || manufacturer.contains("oneplus") || brand.contains("oppo") || brand.contains("oneplus") || brand.contains("realme"))) {
            return
        }
        try {
            HeytapPushManager.init(app, true)
            if (!HeytapPushManager.isSupportPush(app)) {
                FileLogger.w("OppoPush", "isSupportPush=false")
                return
            }
            val callback = object : ICallBackResultService {
                override fun onRegister(responseCode: Int, registerId: String, packageName: String, miniProgramPackageName: String?) {
                    if (responseCode == 0 && registerId.isNotEmpty()) {
                        if (UserManager.getPushToken(app) != registerId) {
                            UserManager.setPushToken(app, registerId)
                        }
                        FileLogger.i("OppoPush", "onRegister: ${registerId.take(20)}...")
                    } else {
                        // On failure the registerId argument is logged as the message text.
                        FileLogger.e("OppoPush", "onRegister error: code=$responseCode msg=$registerId")
                    }
                }

                override fun onUnRegister(responseCode: Int, packageName: String, miniProgramPackageName: String?) {
                    FileLogger.i("OppoPush", "onUnRegister: code=$responseCode")
                }

                override fun onSetPushTime(code: Int, result: String) {
                    FileLogger.i("OppoPush", "onSetPushTime: code=$code result=$result")
                }

                override fun onGetPushStatus(code: Int, status: Int) {
                    FileLogger.i("OppoPush", "onGetPushStatus: code=$code status=$status")
                }

                override fun onGetNotificationStatus(code: Int, status: Int) {
                    FileLogger.i("OppoPush", "onGetNotificationStatus: code=$code status=$status")
                }

                override fun onError(errorCode: Int, message: String, packageName: String, miniProgramPackageName: String?) {
                    FileLogger.e("OppoPush", "onError: code=$errorCode msg=$message")
                }
            }
            // The same callback object is set here and passed again to register.
            HeytapPushManager.setPushCallback(callback)
            // 注册（使用BuildConfig中的appKey/appSecret --- 如未配置可直接返回）
            val appKey = try { Class.forName("com.example.dkchat.BuildConfig").getField("OPPO_APP_KEY").get(null) as? String ?: "" } catch (e: Exception) { "" }
            val appSecret = try { Class.forName("com.example.dkchat.BuildConfig").getField("OPPO_APP_SECRET").get(null) as? String ?: "" } catch (e: Exception) { "" }
            if (appKey.isNotEmpty() && appSecret.isNotEmpty()) {
                HeytapPushManager.register(app, appKey, appSecret, callback)
            } else {
                FileLogger.w("OppoPush", "OPPO appKey/appSecret 为空，跳过注册")
                return
            }
        } catch (e: Exception) {
            // An exception from init, the support check or register ends the method here, so no
            // permission request follows.
            FileLogger.e("OppoPush", "初始化失败: ${e.message}")
            return
        }
        // 通知权限申请
        try { HeytapPushManager.requestNotificationPermission() } catch (_: Exception) {}
    }
}
