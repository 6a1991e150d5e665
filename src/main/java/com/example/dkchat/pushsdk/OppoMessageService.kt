/*
 * Receives OPPO data messages: the base class handles each one first, then its title, content and
 * notification ID are logged.
 */
package com.example.dkchat.pushsdk

import android.content.Context
import com.example.dkchat.utils.FileLogger
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.DataMessageCallbackService

class OppoMessageService : DataMessageCallbackService() {
    override fun processMessage(context: Context, message: DataMessage) {
        super.processMessage(context, message)
        FileLogger.i("OppoPushMsg", "title=${message.title} content=${message.content} id=${message.notifyID}")
    }
}
