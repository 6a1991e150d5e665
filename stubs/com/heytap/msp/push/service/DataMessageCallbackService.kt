package com.heytap.msp.push.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.heytap.msp.push.mode.DataMessage

/**
 * Stand-in for OPPO HeyTap push's data-message service (served by no registry here). There is no push
 * server, so no message arrives.
 */
open class DataMessageCallbackService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun processMessage(context: Context, message: DataMessage) {}
}
