/*
 * Logs an SDK failure with its code and error to the file log, and ignores success.
 */
package com.example.dkchat

import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.listener.OnBase

// 转文字开始时设置已读的回调
class AudioToTextStartReadCallback : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        FileLogger.e("ChatActivity", "转文字开始设置已读失败: code=$code, error=$error")
    }

    override fun onSuccess(data: String) {}
}
