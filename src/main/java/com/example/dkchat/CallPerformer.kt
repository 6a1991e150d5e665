/*
 * Places a one-to-one audio or video call to the target user when invoked as a plain function,
 * then reports the call to the backend. The string call type is mapped to a TUICallKit media type
 * and stored in CallReportingManager before the call starts. When TUICallKit reports success, a
 * toast is shown on the main thread. A coroutine in the activity's lifecycle scope then sends
 * callRequest with the current account as caller. Unknown types and exceptions thrown while
 * starting the call show a toast and stop; failures after the call has started are only logged.
 */
package com.example.dkchat

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.manager.CallReportingManager
import com.example.dkchat.network.CallRequestReq
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager
import com.tencent.cloud.tuikit.engine.call.TUICallDefine
import com.tencent.cloud.tuikit.engine.common.TUICommonDefine
import com.tencent.qcloud.tuikit.tuicallkit.TUICallKit
import kotlinx.coroutines.launch

class CallPerformer(
    private val callType: String,
    private val activity: ChatActivity,
    private val targetUserId: String
) : () -> Unit {
        override fun invoke() {
            try {
                // 根据通话类型确定TUICallKit的参数
                val tuiCallType = when (callType) {
                    "audio", "voice" -> TUICallDefine.MediaType.Audio
                    "video" -> TUICallDefine.MediaType.Video
                    else -> {
                        // Matching is exact and case-sensitive, so "Video" or "" falls here.
                        FileLogger.e("ChatActivity", "未知的通话类型: $callType")
                        ToastUtils.showToast(activity, "未知的通话类型", Toast.LENGTH_SHORT)
                        // Returning here leaves CallReportingManager untouched and places no call.
                        return
                    }
                }

                // 发起通话 - 使用TUICallKit回拨
                val userIds = listOf(targetUserId)
                // Params keep their defaults; nothing is customised before calls().
                val params = TUICallDefine.CallParams()

                // 记录回拨信息
                FileLogger.d("ChatActivity", "发起回拨 - 目标用户: $targetUserId, 通话类型: $callType")

                // Reporting state is set before calls() so it is already in place when the call
                // starts.
                CallReportingManager.setCallType(tuiCallType)
                // 会话内电话操作，一定是单聊，群ID设为null
                CallReportingManager.setGroupId(null)
                // The single-element list is what makes this a one-to-one call.
                TUICallKit.createInstance(activity).calls(userIds, tuiCallType, params,
                    object : TUICommonDefine.Callback {
                        override fun onSuccess() {
                            FileLogger.d("ChatActivity", "回拨发起成功")
                            // runOnUiThread keeps the toast on the main thread whatever thread the
                            // callback arrives on.
                            activity.runOnUiThread {
                                // "audio" and "voice" both show the voice wording; only "video"
                                // shows the video wording.
                                ToastUtils.showToast(activity, "正在发起${if (callType == "video") "视频" else "语音"}通话...", Toast.LENGTH_SHORT)
                            }

                            // 通话发起成功后调用上报接口
                            activity.lifecycleScope.launch {
                                // The report runs only after a successful start; the lifecycle
                                // scope cancels it if the activity is destroyed first. Network and
                                // parsing errors are caught here and only logged.
                                try {
                                    val currentUser = UserManager.getCurrentUser(activity)
                                    // A null user and a null account both become "", which the
                                    // check below rejects.
                                    val currentUserId = currentUser?.account ?: ""
                                    if (currentUserId.isEmpty()) {
                                        FileLogger.e("ChatActivity", "无法获取当前用户ID，无法调用callRequest接口")
                                        return@launch
                                    }
                                    // callType is sent as the raw string, so "voice" stays "voice"
                                    // rather than becoming the media type.
                                    val request = CallRequestReq(
                                        callerId = currentUserId,
                                        receiverId = targetUserId,
                                        callType = callType
                                    )
                                    
                                    val apiService = RetrofitClient.api
                                    val response = apiService.callRequest(request)
                                    
                                    // isSuccessful means an HTTP 2xx status; a null body or msg is
                                    // logged as "null".
                                    if (response.isSuccessful) {
                                        val responseBody = response.body()
                                        FileLogger.d("ChatActivity", "callRequest接口调用成功: ${responseBody?.msg}")
                                    } else {
                                        FileLogger.e("ChatActivity", "callRequest接口调用失败: ${response.code()} - ${response.message()}")
                                    }
                                } catch (e: Exception) {
                                    FileLogger.e("ChatActivity", "callRequest接口调用异常: ${e.message}")
                                }
                            }
                        }

                        // No backend report is sent on this path, and the reporting state set
                        // earlier stays as it is.
                        override fun onError(errCode: Int, errMsg: String?) {
                            FileLogger.e("ChatActivity", "回拨发起失败 - 错误码: $errCode, 错误信息: $errMsg")
                            activity.runOnUiThread {
                                ToastUtils.showToast(activity, "通话发起失败: $errMsg", Toast.LENGTH_SHORT)
                            }
                        }
                    })

            } catch (e: Exception) {
                // Catches only exceptions thrown synchronously while setting up the call;
                // SDK-reported failures arrive in onError instead.
                FileLogger.e("ChatActivity", "回拨异常: ${e.message}")
                // Unlike the callback toasts, this one is not posted through runOnUiThread.
                ToastUtils.showToast(activity, "回拨失败: ${e.message}", Toast.LENGTH_SHORT)
            }
        }
    }
