/*
 * Callback for marking a voice message read: success does nothing, and failure logs the code and
 * error.
 */
package com.example.dkchat

import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.listener.OnBase

private class SetVoiceReadListener : OnBase<String> {
    override fun onSuccess(data: String) {
    }
    override fun onError(code: Int, error: String?) {
        FileLogger.e(
            "ChatActivity",
            "设置语音已读失败: code=$code, error=${error}"
        )
    }
}
