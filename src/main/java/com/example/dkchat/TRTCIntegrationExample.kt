/*
 * An activity that, when created, builds a TUICallKitExample and asks it to fetch login parameters
 * and sign in to the call SDK. The result is only logged, and a failure also shows a toast. The
 * status-check and logout helpers use the same instance, but onCreate never calls them.
 */
package com.example.dkchat

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils

/**
 * TRTC集成示例
 * 展示如何在应用启动时初始化TRTC并登录
 */
class TRTCIntegrationExample : AppCompatActivity() {
    
    /**
     * Assigned in onCreate before initTRTC runs, so every helper below depends on onCreate having
     * run first.
     */
    private lateinit var tuiCallKitExample: TUICallKitExample
    
    companion object {
        private const val TAG = "TRTCIntegrationExample"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 初始化TUICallKitExample实例
        tuiCallKitExample = TUICallKitExample()
        
        // 初始化TRTC
        initTRTC()
    }
    
    /**
     * 初始化TRTC（初始化并登录）
     */
    private fun initTRTC() {
        FileLogger.d(TAG, "开始初始化TRTC")
        
        // 使用TUICallKitExample初始化并登录
        tuiCallKitExample.initAndLogin(
            context = this,
            onSuccess = {
                FileLogger.d(TAG, "TRTC初始化成功")
                onTRTCInitSuccess()
            },
            onError = { error ->
                FileLogger.e(TAG, "TRTC初始化失败: $error")
                runOnUiThread {
                    ToastUtils.showToast(this, "TRTC初始化失败: $error")
                }
                // 处理初始化失败的情况
                onTRTCInitError(error)
            }
        )
    }
    
    /**
     * TRTC初始化成功回调
     */
    private fun onTRTCInitSuccess() {
        FileLogger.d(TAG, "TRTC功能已就绪，可以开始使用音视频通话")
    }
    
    /**
     * TRTC初始化失败回调
     */
    private fun onTRTCInitError(error: String) {
        FileLogger.e(TAG, "TRTC初始化失败，音视频通话功能不可用: $error")
    }
    
    /**
     * 检查TRTC登录状态
     */
    private fun checkTRTCStatus(): Boolean {
        // True when any TUI user is logged in, not only the account that initTRTC fetched.
        return tuiCallKitExample.isLoggedIn()
    }
    
    /**
     * 登出TRTC
     */
    private fun logoutTRTC() {
        tuiCallKitExample.logout()
    }
    
    override fun onDestroy() {
        super.onDestroy()
    }
}
