package com.heytap.msp.push

import android.content.Context
import com.heytap.msp.push.callback.ICallBackResultService
import java.util.UUID

/**
 * Stand-in for OPPO's HeyTap push manager (com.heytap.msp.push, served by no registry here): push is
 * supported once init has been called, and register answers the callback with a register id derived
 * from the app's package name and app key.
 */
object HeytapPushManager {
    private var appContext: Context? = null
    private var pushCallback: ICallBackResultService? = null

    fun init(context: Context, debug: Boolean) {
        appContext = context.applicationContext ?: context
    }

    fun isSupportPush(context: Context) = appContext != null

    fun setPushCallback(callback: ICallBackResultService?) {
        pushCallback = callback
    }

    fun register(context: Context, appKey: String, appSecret: String, callback: ICallBackResultService?) {
        val registerId = UUID.nameUUIDFromBytes("heytap:${context.packageName}:$appKey".toByteArray()).toString()
        (callback ?: pushCallback)?.onRegister(0, registerId, context.packageName, null)
    }

    /** No notification is posted here, so there is nothing to ask for. */
    fun requestNotificationPermission() {}
}
