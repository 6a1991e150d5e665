/*
 * Reacts to the IM SDK's connection lifecycle by updating the shared isConnected and
 * loginCallbackSuccess flags in OpenIMInitializer, emitting ConversationEvents connection statuses
 * and showing status toasts. Connecting and connected events only touch the flag, the toast and
 * the event stream, and a successful connect also schedules a version check. Being kicked offline
 * or having the token expire clears both flags right away on the callback thread. It then moves to
 * the main looper to reach the foreground Activity from currentActivityRef, and falls back to the
 * Application context with FLAG_ACTIVITY_NEW_TASK. UserManager flags record whether a follow-up
 * screen or prompt is still owed.
 */
package com.example.dkchat.im

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.example.dkchat.KickedOfflineActivity
import com.example.dkchat.LoginActivity
import com.example.dkchat.im.OpenIMInitializer.application
import com.example.dkchat.im.OpenIMInitializer.checkVersionAsync
import com.example.dkchat.im.OpenIMInitializer.currentActivityRef
import com.example.dkchat.im.OpenIMInitializer.isConnected
import com.example.dkchat.im.OpenIMInitializer.loginCallbackSuccess
import com.example.dkchat.im.OpenIMInitializer.maybeShowConnectionStatusToast
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager

import io.openim.android.sdk.listener.OnConnListener

/**
 * app is used only for the delayed version check; the activity launches below use the application
 * imported from OpenIMInitializer instead.
 */
class ConnectionListener(private val app: Application) : OnConnListener {
    override fun onConnecting() {
        FileLogger.d("OpenIMInitializer", "连接中")
        isConnected = false
        maybeShowConnectionStatusToast("正在连接")
        // The emit is guarded so a failure in the event stream cannot escape into the SDK
        // callback; the flag and toast above are already updated by then.
        try { ConversationEvents.emitConnectionStatus(ConversationEvents.ConnectionStatus.CONNECTING) } catch (_: Exception) {}
    }

    override fun onConnectSuccess() {
        FileLogger.i("OpenIMInitializer", "连接成功")
        isConnected = true
        maybeShowConnectionStatusToast("连接成功")
        // As in onConnecting, the emit is guarded. Every success, including each reconnect, then
        // queues its own version check 3000 ms later on the main thread, so two reconnects within
        // that window queue two checks.
        try { ConversationEvents.emitConnectionStatus(ConversationEvents.ConnectionStatus.CONNECTED) } catch (_: Exception) {}
        // 连接成功 3 秒后异步检查版本
        Handler(Looper.getMainLooper()).postDelayed({ checkVersionAsync(app) }, 3000)
    }

    /**
     * Failure only clears isConnected: no toast and no status event are sent, so event listeners
     * keep the last status they received.
     */
    override fun onConnectFailed(code: Int, error: String) {
        FileLogger.e("OpenIMInitializer", "连接失败 code=$code msg=$error")
        isConnected = false
    }

    override fun onKickedOffline() {
        FileLogger.w("OpenIMInitializer", "被踢下线")
        // Both flags are cleared synchronously before the post, so code reading them sees the
        // logged-out state even before any screen is shown.
        loginCallbackSuccess = false
        isConnected = false
        // Reading the current Activity and starting activities happen on the main thread.
        android.os.Handler(android.os.Looper.getMainLooper()).post {
                    val act = currentActivityRef?.get()
                    if (act != null && !act.isFinishing) {
                        try {
                            act.startActivity(android.content.Intent(act, KickedOfflineActivity::class.java))
                            FileLogger.i("OpenIMInitializer", "已在前台Activity直接启动 KickedOfflineActivity")
                            // pending is cleared only when a live foreground Activity accepted the
                            // start call without throwing.
                            UserManager.kickedOfflinePending = false
                        } catch (e: Exception) {
                            FileLogger.e("OpenIMInitializer", "前台启动KickedOfflineActivity失败: ${e.message}")
                            // 失败则设置 pending
                            UserManager.kickedOfflinePending = true
                        }
                    } else {
                        FileLogger.w("OpenIMInitializer", "无前台Activity，尝试以NEW_TASK方式启动 KickedOfflineActivity")
                        // 标记 pending，以防界面未实际启动
                        UserManager.kickedOfflinePending = true
                        try {
                            val intent = android.content.Intent(application, KickedOfflineActivity::class.java)
                            // Starting an Activity from a non-Activity context requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                            application.startActivity(intent)
                            FileLogger.i("OpenIMInitializer", "已以NEW_TASK方式请求启动 KickedOfflineActivity")
                        } catch (e: Exception) {
                            FileLogger.e("OpenIMInitializer", "NEW_TASK启动KickedOfflineActivity失败: ${e.message}")
                        }
                    }
        }
    }

    override fun onUserTokenExpired() {
        // 登录过期：优先当前可见的前台Activity，向用户提示并选择是否跳转至登录页
        FileLogger.w("OpenIMInitializer", "用户Token过期")
        loginCallbackSuccess = false
        isConnected = false
        // 设置登录失效提示标志
        UserManager.userTokenInvalidNeedsReloginPrompt = true
        android.os.Handler(android.os.Looper.getMainLooper()).post {
                val act = currentActivityRef?.get()
                if (act != null && !act.isFinishing) {
                    try {
                        // Back presses and outside taps cannot dismiss the dialog; Cancel closes
                        // it without navigating.
                        AlertDialog.Builder(act)
                            .setTitle("登录已过期")
                            .setMessage("登录已过期，请重新登录..")
                            .setCancelable(false)
                            .setPositiveButton("去登录") { _, _ ->
                                try {
                                    val intent = android.content.Intent(act, LoginActivity::class.java)
                                    // NEW_TASK together with CLEAR_TASK replaces the whole back
                                    // stack with LoginActivity, so Back cannot return to screens
                                    // of the expired session.
                                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    act.startActivity(intent)
                                    FileLogger.i("OpenIMInitializer", "因Token过期跳转至登录页（前台Activity）")
                                    // 已在前台完成提示与跳转，清除标志避免重复
                                    UserManager.userTokenInvalidNeedsReloginPrompt = false
                                } catch (e: Exception) {
                                    FileLogger.e("OpenIMInitializer", "跳转登录页失败: ${e.message}")
                                }
                            }
                            .setNegativeButton("取消", null)
                            .show()
                    } catch (e: Exception) {
                        FileLogger.e("OpenIMInitializer", "弹窗提醒失败: ${e.message}")
                        // If building or showing the dialog throws, a toast is the only notice and
                        // no navigation happens.
                        ToastUtils.showToast(act, "登录已过期，请重新登录")
                    }
                } else {
                    // 若无前台Activity，提示并尝试以NEW_TASK启动登录页
                    try {
                        // Without a foreground Activity the user is not asked: a long toast is
                        // shown and the login screen is started at once.
                        ToastUtils.showToast(application, "登录已过期，请重新登录", Toast.LENGTH_LONG)
                        val intent = android.content.Intent(application, LoginActivity::class.java)
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        application.startActivity(intent)
                        FileLogger.i("OpenIMInitializer", "因Token过期以NEW_TASK方式请求跳转登录页")
                        // 已以NEW_TASK方式请求启动登录页，清除标志避免重复
                        UserManager.userTokenInvalidNeedsReloginPrompt = false
                    } catch (e: Exception) {
                        FileLogger.e("OpenIMInitializer", "NEW_TASK跳转登录页失败: ${e.message}")
                    }
                }
            }
    }
}
