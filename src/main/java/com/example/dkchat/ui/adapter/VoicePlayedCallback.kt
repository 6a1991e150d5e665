/*
 * Logs the success or failure of an SDK call under the MessageAdapter tag, with the conversation
 * and client message ids.
 */
package com.example.dkchat.ui.adapter

import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.listener.OnBase

class VoicePlayedCallback(
    private val convId: String,
    private val clientId: String
) : OnBase<String> {
    /**
     * Failures are only logged; nothing is retried or passed back to the caller.
     */
    override fun onError(code: Int, error: String?) {
        FileLogger.e(
            "MessageAdapter",
            "setMessageLocalEx\u5931\u8d25: code=$code, error=$error, convId=$convId, clientId=$clientId"
        )
    }

    override fun onSuccess(data: String) {
        FileLogger.i(
            "MessageAdapter",
            "setMessageLocalEx\u6210\u529f: convId=$convId, clientId=$clientId"
        )
    }
}
