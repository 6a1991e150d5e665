/*
 * Fetches TRTC login parameters from a server, prepares the TUICallKit instance, its float window
 * and call reporting, and then logs in through TUILogin. If a user is already logged in, it either
 * logs in again or switches accounts. Control passes from initAndLogin into a Main-dispatcher
 * coroutine and then into SDK callbacks. Those callbacks clear isLoggingIn and then call the
 * private hooks and the caller's callbacks. isLoggingIn is the only shared state, and it is what
 * turns away overlapping calls. logout and isLoggedIn are thin wrappers over TUILogin.
 */
package com.example.dkchat

import android.content.Context
import android.util.Log
import com.example.dkchat.api.TRTCApi
import com.example.dkchat.manager.CallReportingManager
import com.example.dkchat.utils.FileLogger
import com.tencent.qcloud.tuicore.TUILogin
import com.tencent.qcloud.tuicore.interfaces.TUICallback
import com.tencent.qcloud.tuikit.tuicallkit.TUICallKit
import com.tencent.qcloud.tuikit.tuicallkit.TuicoreAppContextRepair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * TUICallKit使用示例
 * 展示如何初始化和登录TUICallKit组件
 */
class TUICallKitExample {
    
    companion object {
        private const val TAG = "TUICallKitExample"
    }
    
    // 防重复登录标志
    var isLoggingIn = false
    
    /**
     * 初始化TUICallKit并登录
     * @param context 应用上下文
     * @param onSuccess 登录成功回调
     * @param onError 登录失败回调
     */
    fun initAndLogin(
        context: Context,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // 防止重复登录
        if (isLoggingIn) {
            FileLogger.w(TAG, "正在登录中，忽略重复请求")
            Log.w(TAG, "正在登录中，忽略重复请求")
            return
        }
        
        // 使用协程进行网络请求
        CoroutineScope(Dispatchers.Main).launch {
            isLoggingIn = true
            try {
                // 从服务器获取TRTC登录参数
                FileLogger.d(TAG, "开始获取TRTC登录参数")
                // If this throws, all SDK setup below is skipped and the failure is reported
                // through the catch block with the exception message.
                val trtcData = TRTCApi.getTRTCUserSig()
                
                FileLogger.d(TAG, "获取TRTC登录参数成功，开始登录TUI组件: appid=${trtcData.sdkappid}, userId=${trtcData.account}")
                
                // 在TUI登录前，确保 TUICallKit 实例已创建并已启用悬浮窗
                // 修复 TUICore 与宿主 AppContext 的问题
                TuicoreAppContextRepair.ensure(context)

                // Passing applicationContext means the SDK receives the application context rather
                // than the caller's context, which may be an Activity.
                val instance = TUICallKit.createInstance(context.applicationContext)
                // 启用悬浮窗功能（来电/通话时悬浮窗展示）
                instance.enableFloatWindow(true)
                
                // 初始化通话记录上报管理器
                CallReportingManager.init(context.applicationContext)
                
                // 执行TUI登录
                val loginCallback = {
                    TUILogin.login(
                        context.applicationContext,
                        trtcData.sdkappid,
                        trtcData.account,
                        trtcData.userSig,
                        object : TUICallback() {
                        override fun onSuccess() {
                            // Cleared before the callbacks run, so a caller's onSuccess can start
                            // initAndLogin again without being ignored.
                            isLoggingIn = false
                            FileLogger.d(TAG, "TUI登录成功")
                            Log.d(TAG, "TUI登录成功")
                            this@TUICallKitExample.onLoginSuccess()
                            onSuccess?.invoke()
                        }
                        
                        override fun onError(errorCode: Int, errorMessage: String) {
                            isLoggingIn = false
                            val errorMsg = "TUI登录失败: errorCode=$errorCode, errorMessage=$errorMessage"
                            FileLogger.e(TAG, errorMsg)
                            Log.e(TAG, errorMsg)
                            
                            // 记录详细的错误参数（不含签名）
                            val paramError = "TUI登录失败详细参数: appid=${trtcData.sdkappid}, userId=${trtcData.account}"
                            FileLogger.e(TAG, paramError)
                            Log.e(TAG, paramError)
                            
                            // onLoginError logs the same generic message for every error code,
                            // then the caller receives the full errorMsg text.
                            this@TUICallKitExample.onLoginError(errorCode, errorMessage)
                            onError?.invoke(errorMsg)
                        }
                    })
                }

                // 检查是否已登录且用户匹配，避免重复登录导致的错乱
                if (TUILogin.isUserLogined()) {
                    val currentUser = TUILogin.getLoginUser()
                    FileLogger.d(TAG, "检测到已登录用户: $currentUser, 目标用户: ${trtcData.account}")
                    
                    if (currentUser == trtcData.account) {
                        // 用户一致，仍执行一次登录以确保 UserSig 是最新的
                        FileLogger.d(TAG, "用户已登录且账号一致，执行登录以确保签名更新")
                        loginCallback()
                        // Ends the coroutine here; without it, loginCallback would run a second
                        // time at the end of the block.
                        return@launch
                    } else {
                        // 用户不一致，先登出再登录
                        FileLogger.d(TAG, "用户不一致，先登出")
                        // Both logout callbacks call loginCallback, so a failed logout still leads
                        // to a login attempt. isLoggingIn stays true until that login reports
                        // back.
                        TUILogin.logout(object : TUICallback() {
                            override fun onSuccess() {
                                FileLogger.d(TAG, "旧用户登出成功，开始登录新用户")
                                loginCallback()
                            }

                            override fun onError(errorCode: Int, errorMessage: String) {
                                // 登出失败尝试强制登录
                                FileLogger.w(TAG, "旧用户登出失败($errorCode)，尝试强制登录新用户")
                                loginCallback()
                            }
                        })
                        return@launch
                    }
                }
                
                loginCallback()
            } catch (e: Exception) {
                isLoggingIn = false
                val errorMessage = "获取TRTC登录参数失败: ${e.message}"
                FileLogger.e(TAG, errorMessage)
                Log.e(TAG, errorMessage)
                onError?.invoke(errorMessage)
            }
        }
    }
    
    /**
     * 登录成功后的初始化操作
     */
    private fun onLoginSuccess() {
        FileLogger.d(TAG, "TUICallKit初始化完成，可以开始使用音视频通话功能")
        Log.d(TAG, "TUICallKit初始化完成，可以开始使用音视频通话功能")
    }
    
    /**
     * 登录失败后的处理
     */
    private fun onLoginError(errorCode: Int, errorMessage: String) {
        // There is only an else branch, so every error code takes the same path.
        when (errorCode) {
            // 其他错误
            else -> {
                FileLogger.e(TAG, "TUICallKit登录失败，请检查配置参数")
                Log.e(TAG, "TUICallKit登录失败，请检查配置参数")
            }
        }
    }
    
    /**
     * 检查登录状态
     */
    fun isLoggedIn(): Boolean {
        // Reflects any logged-in TUI user, not only one logged in by this class.
        return TUILogin.isUserLogined()
    }
    
    /**
     * 登出
     */
    fun logout(callback: TUICallback? = null) {
        // A caller-supplied callback replaces the default logging one entirely. isLoggingIn is not
        // touched here.
        TUILogin.logout(callback ?: object : TUICallback() {
            override fun onSuccess() {
                FileLogger.d(TAG, "TUI登出成功")
                Log.d(TAG, "TUI登出成功")
            }
            
            override fun onError(errorCode: Int, errorMessage: String) {
                val errorMsg = "TUI登出失败: errorCode=$errorCode, errorMessage=$errorMessage"
                FileLogger.e(TAG, errorMsg)
                Log.e(TAG, errorMsg)
            }
        })
    }
}
