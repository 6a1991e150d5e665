/*
 * Reports the outcome of starting a group call. Success and failure are both logged, then shown as
 * a toast posted through runOnUiThread, so the toast is shown on the main thread whichever thread
 * calls back.
 */
package com.example.dkchat

import android.widget.Toast

import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import com.tencent.cloud.tuikit.engine.common.TUICommonDefine

/**
 * 多人通话回调
 */
class MultiCallCallback(
    private val activity: ChatActivity,
    private val callType: String
) : TUICommonDefine.Callback {
    override fun onSuccess() {
        FileLogger.d("ChatActivity", "多人通话发起成功")
        activity.runOnUiThread {
            // A callType of "video" selects the video wording; any other value reads as a voice
            // call.
            ToastUtils.showToast(activity, "正在发起${if (callType == "video") "视频" else "语音"}群通话...", Toast.LENGTH_SHORT)
        }
    }

    override fun onError(errCode: Int, errMsg: String?) {
        FileLogger.e("ChatActivity", "多人通话发起失败 - 错误码: $errCode, 错误信息: $errMsg")
        activity.runOnUiThread {
            ToastUtils.showToast(activity, "通话发起失败: $errMsg", Toast.LENGTH_SHORT)
        }
    }
}
