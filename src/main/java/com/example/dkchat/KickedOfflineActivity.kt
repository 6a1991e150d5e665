/*
 * Shows a non-cancelable notice that the account has been logged out, then sends the user to
 * LoginActivity in a fresh task. On entry it clears UserManager.kickedOfflinePending. When the
 * user confirms, it logs out and then navigates, logging any logout failure but going on
 * regardless. If building or showing the dialog throws, it skips the notice and navigates at once.
 */
package com.example.dkchat

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.UserManager

class KickedOfflineActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "KickedOfflineActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FileLogger.w(TAG, "进入 KickedOfflineActivity，准备展示被踢提示")

        // 进入页面时清除 pending 标记
        if (UserManager.kickedOfflinePending) {
            FileLogger.d(TAG, "检测到kickedOfflinePending标记，进入页面后清除")
            // Reset as soon as this screen is created, whether or not the dialog manages to show.
            UserManager.kickedOfflinePending = false
        }

        try {
            val activity = this
            // Because the dialog is not cancelable, the confirm button is the only way to leave
            // it.
            AlertDialog.Builder(activity)
                .setMessage("您的账号已退出登录")
                .setCancelable(false)
                .setPositiveButton("确定") { dialog, _ ->
                    dialog.dismiss()
                    try {
                        FileLogger.i(TAG, "用户确认重新登录，执行logout并跳转LoginActivity")
                        // restartApp is false because this activity starts LoginActivity
                        // itself right after. A logout failure still continues to login.
                        UserManager.logout(context = activity, restartApp = false)
                    } catch (e: Exception) {
                        FileLogger.e(TAG, "logout异常: ${e.message}")
                    }
                    val intent = Intent(activity, LoginActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK drops the existing back stack, so Back
                    // cannot return to screens from the logged-out session.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    activity.finish()
                }
                .show()
            FileLogger.i(TAG, "KickedOfflineActivity 已展示弹窗")
        } catch (e: Exception) {
            FileLogger.e(TAG, "展示被踢弹窗失败: ${e.message}")
            // 弹窗展示失败时直接跳转
            val intent = Intent(this, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }
    }
}
