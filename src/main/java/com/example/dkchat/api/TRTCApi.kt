/*
 * Fetches a TRTC user signature from the backend on the IO dispatcher, first restoring the user
 * token from the stored current user when the Retrofit client has none. The suspend function
 * returns the data only when the HTTP call succeeds, the body is present, its code is 10000 and
 * its data is non-null. Every other outcome throws, and each exception is logged and rethrown. The
 * callback overload wraps that function and routes the result or the exception message to
 * onSuccess or onError.
 */
package com.example.dkchat.api

import com.example.dkchat.DKChatApplication
import com.example.dkchat.network.TRTCUserSigData
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.UserManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 腾讯云TRTC相关API
 */
object TRTCApi {
    
    private const val TAG = "TRTCApi"
    
    /**
     * 获取TRTC用户签名
     */
    suspend fun getTRTCUserSig(): TRTCUserSigData {
        return withContext(Dispatchers.IO) {
            try {
                // 检查Token是否存在，如果为空尝试从UserManager恢复
                if (RetrofitClient.getUserToken().isEmpty()) {
                    FileLogger.w(TAG, "RetrofitClient中Token为空，尝试从UserManager恢复")
                    val currentUser = UserManager.getCurrentUser(DKChatApplication.instance)
                    if (currentUser != null && currentUser.token.isNotEmpty()) {
                        RetrofitClient.setUserToken(currentUser.token)
                        FileLogger.i(TAG, "Token已恢复")
                    } else {
                        FileLogger.e(TAG, "无法恢复Token，用户可能未登录")
                        throw Exception("用户未登录，无法获取签名")
                    }
                }
                
                FileLogger.d(TAG, "开始获取TRTC用户签名")
                
                // 生成时间戳和版本号
                val timestamp = System.currentTimeMillis()
                // A failing version lookup falls back to "1.0.0" instead of aborting the request.
                val version = try {
                    RetrofitClient.installedVersionNameForRequests()
                } catch (e: Exception) {
                    "1.0.0" // 默认版本号
                }
                
                val response = RetrofitClient.api.getTRTCUserSig(
                    timestamp = timestamp,
                    appVersion = version
                )
                
                // The checks run in order: HTTP 2xx, non-null body, business code 10000, non-null
                // data. Each failed check throws a message that names the step that failed.
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null) {
                        if (body.code == 10000) {
                            val data = body.data
                            if (data != null) {
                                // Only the signature length is logged, not the signature itself.
                                FileLogger.d(TAG, "获取TRTC用户签名成功: account=${data.account}, sdkappid=${data.sdkappid}, sigLen=${data.userSig.length}")
                                data
                            } else {
                                FileLogger.e(TAG, "获取TRTC用户签名失败: 响应数据为空")
                                throw Exception("响应数据为空")
                            }
                        } else {
                            FileLogger.e(TAG, "获取TRTC用户签名失败: code=${body.code}, msg=${body.msg}")
                            throw Exception(body.msg ?: "未知错误")
                        }
                    } else {
                        FileLogger.e(TAG, "获取TRTC用户签名失败: 响应体为空")
                        throw Exception("响应体为空")
                    }
                } else {
                    FileLogger.e(TAG, "获取TRTC用户签名失败: HTTP ${response.code()}")
                    throw Exception("网络请求失败: HTTP ${response.code()}")
                }
                
            } catch (e: Exception) {
                // The exception is rethrown unchanged, so callers see the original message from
                // the failing step.
                FileLogger.e(TAG, "获取TRTC用户签名异常: ${e.message}")
                throw e
            }
        }
    }
    
    /**
     * 获取TRTC用户签名（回调方式）
     */
    suspend fun getTRTCUserSig(
        onSuccess: (TRTCUserSigData) -> Unit,
        onError: (String) -> Unit
    ) {
        // onSuccess runs inside the try, so an exception thrown by it is also reported through
        // onError. When an exception has no message, onError receives a fixed fallback text.
        try {
            val result = getTRTCUserSig()
            onSuccess(result)
        } catch (e: Exception) {
            onError(e.message ?: "获取TRTC用户签名失败")
        }
    }
}
