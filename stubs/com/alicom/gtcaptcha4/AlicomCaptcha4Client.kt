package com.alicom.gtcaptcha4

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Stand-in for the captcha SDK's client (com.alicom.gtcaptcha4, served by no registry here). There is
 * no captcha service to solve a puzzle with, so every verification passes: on the main thread it calls
 * the dialog-show callbacks the config asked for (with a dialog that is never shown), then the web-view
 * callback, then the success listeners with a ticket computed from the captcha id and the time.
 */
class AlicomCaptcha4Client private constructor(private val context: Context) {

    interface OnSuccessListener {
        fun onSuccess(status: Boolean, result: String)
    }

    interface OnFailureListener {
        fun onFailure(error: String)
    }

    interface OnWebViewShowListener {
        fun onWebViewShow()
    }

    interface OnDialogShowListener {
        fun actionBeforeDialogShow(dialog: Dialog?)
        fun actionAfterDialogShow(dialog: Dialog?)
        fun onDialogFocusChanged(dialog: Dialog?, hasFocus: Boolean)
    }

    companion object {
        @JvmStatic
        fun getClient(context: Context) = AlicomCaptcha4Client(context)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var captchaId = ""
    private var config: AlicomCaptcha4Config? = null
    private val successListeners = mutableListOf<OnSuccessListener>()
    private val webViewShowListeners = mutableListOf<OnWebViewShowListener>()

    fun setLogEnable(enable: Boolean) {}

    fun init(captchaId: String, config: AlicomCaptcha4Config): AlicomCaptcha4Client {
        this.captchaId = captchaId
        this.config = config
        return this
    }

    fun addOnSuccessListener(listener: OnSuccessListener) = apply { successListeners.add(listener) }

    /** A verification here never fails, so failure listeners are never called. */
    fun addOnFailureListener(listener: OnFailureListener) = this

    fun addOnWebViewShowListener(listener: OnWebViewShowListener) = apply { webViewShowListeners.add(listener) }

    fun verifyWithCaptcha() {
        handler.post {
            config?.dialogShowListener?.let { listener ->
                val dialog = Dialog(context).apply { setCanceledOnTouchOutside(config?.canceledOnTouchOutside ?: true) }
                listener.actionBeforeDialogShow(dialog)
                listener.actionAfterDialogShow(dialog)
            }
            webViewShowListeners.toList().forEach { it.onWebViewShow() }
            val result = ticket()
            successListeners.toList().forEach { it.onSuccess(true, result) }
        }
    }

    fun destroy() {
        handler.removeCallbacksAndMessages(null)
        successListeners.clear()
        webViewShowListeners.clear()
    }

    private fun ticket(): String {
        val genTime = (System.currentTimeMillis() / 1000).toString()
        val lotNumber = sha256("$captchaId:$genTime").take(32)
        val passToken = sha256("$captchaId:$lotNumber:$genTime")
        return JSONObject()
            .put("lot_number", lotNumber)
            .put("pass_token", passToken)
            .put("gen_time", genTime)
            .put("captcha_output", sha256("$lotNumber:$passToken"))
            .toString()
    }

    private fun sha256(text: String) =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
