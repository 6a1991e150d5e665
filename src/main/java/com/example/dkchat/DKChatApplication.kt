/*
 * Holds the process-wide instance and tracks activity lifecycles. It counts started activities to
 * tell foreground from background, keeps a weak reference to the resumed activity, and decides on
 * each return to the foreground whether to show the app-lock screen. Going to the background
 * stores a timestamp in AppLockManager, which the next return checks and then clears. Each resume
 * may also show a pending kicked-offline screen or a login-expired dialog.
 */
package com.example.dkchat

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.pushsdk.OppoPushHelper
import com.example.dkchat.pushsdk.VivoPushHelper
import com.example.dkchat.ui.AppLockVerifyActivity
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.UserManager
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

class DKChatApplication : Application(), Application.ActivityLifecycleCallbacks {

    companion object {
        private const val TAG = "DKChatApplication"
        /**
         * Set in onCreate; reading instance before then throws.
         */
        private var app: DKChatApplication? = null

        /**
         * The JVM name keeps this getter from clashing with the getInstance() function below.
         */
        @get:JvmName("instanceProperty")
        val instance: DKChatApplication
            get() = app ?: throw IllegalStateException("DKChatApplication 尚未创建")

        fun getInstance(): DKChatApplication = instance
    }

    // 当前前台Activity与已启动的Activity数量
    private var currentActivityRef: WeakReference<Activity>? = null
    var startedActivityCount = 0
        private set

    // 正在进行应用锁验证（SplashActivity 通过反射读取）
    private val isVerifyingAppLock = AtomicBoolean(false)

    override fun onCreate() {
        super.onCreate()
        app = this
        FileLogger.init(this)
        registerActivityLifecycleCallbacks(this)
        FriendUtils.init(this)
        OpenIMInitializer.init(this)
        OppoPushHelper.initAndRegister(this)
        VivoPushHelper.initAndRegister(this)
        FileLogger.i(TAG, "应用初始化完成")
    }

    fun currentActivity(): Activity? = currentActivityRef?.get()

    fun isAppInForeground(): Boolean = startedActivityCount > 0

    fun logoutTRTC() {
        TUICallKitExample().logout()
    }

    fun resetAppLockVerificationStatus() {
        isVerifyingAppLock.set(false)
    }

    override fun onActivityStarted(activity: Activity) {
        // A count going from 0 to 1 means the app has just come to the foreground.
        startedActivityCount++
        if (startedActivityCount == 1) {
            // 从后台回到前台：超过1分钟则重新锁定
            val appLockManager = AppLockManager.getInstance(this)
            // Skipped for the splash screen and for the verify screen itself, so the lock never
            // opens on top of itself.
            if (appLockManager.shouldShowUnlockScreen() && activity !is SplashActivity &&
                activity !is AppLockVerifyActivity && isVerifyingAppLock.compareAndSet(false, true)
            ) {
                AppLockVerifyActivity.start(activity)
            }
            // The background time is cleared on every return, whether or not the lock was shown.
            appLockManager.clearAppBackgroundTime()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivityRef = WeakReference(activity)
        // Skipped on the login, kicked-offline and splash screens so the prompts do not stack on
        // them.
        if (activity is LoginActivity || activity is KickedOfflineActivity || activity is SplashActivity) return
        // 补弹后台期间未能展示的被踢下线 / 登录过期提示
        if (UserManager.kickedOfflinePending) {
            // This branch leaves kickedOfflinePending as it is, while the token branch below
            // clears its flag first so its dialog shows once.
            activity.startActivity(Intent(activity, KickedOfflineActivity::class.java))
        } else if (UserManager.userTokenInvalidNeedsReloginPrompt) {
            UserManager.userTokenInvalidNeedsReloginPrompt = false
            AlertDialog.Builder(activity)
                .setTitle("登录已过期")
                .setMessage("登录已过期，请重新登录..")
                .setCancelable(false)
                .setPositiveButton("去登录") { _, _ ->
                    activity.startActivity(Intent(activity, LoginActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                }
                .show()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // A count falling to 0 means no activity is started, so the time of going to the
        // background is recorded.
        startedActivityCount--
        if (startedActivityCount == 0) {
            AppLockManager.getInstance(this).saveAppBackgroundTime(System.currentTimeMillis())
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Cleared only if it still points at this activity, since the next activity's resume may
        // already have replaced it.
        if (currentActivityRef?.get() === activity) currentActivityRef = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
