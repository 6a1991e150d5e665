package com.alicom.gtcaptcha4

/**
 * Stand-in for the captcha SDK's config (com.alicom.gtcaptcha4, served by no registry here). Only the
 * dialog settings matter to the stand-in client; page, servers, language and timeout address the
 * vendor's captcha service, which is not there, and are taken and dropped.
 */
class AlicomCaptcha4Config private constructor(
    val canceledOnTouchOutside: Boolean,
    val dialogShowListener: AlicomCaptcha4Client.OnDialogShowListener?
) {
    class Builder {
        private var canceledOnTouchOutside = true
        private var dialogShowListener: AlicomCaptcha4Client.OnDialogShowListener? = null

        fun setDebug(debug: Boolean) = this
        fun setLanguage(language: String) = this
        fun setTimeOut(timeOut: Int) = this
        fun setResourcePath(path: String) = this
        fun setParams(params: Map<String, Any>) = this
        fun setStaticServers(servers: Array<String>) = this
        fun setApiServers(servers: Array<String>) = this
        fun setCanceledOnTouchOutside(canceled: Boolean) = apply { canceledOnTouchOutside = canceled }
        fun setDialogShowListener(listener: AlicomCaptcha4Client.OnDialogShowListener) = apply { dialogShowListener = listener }
        fun build() = AlicomCaptcha4Config(canceledOnTouchOutside, dialogShowListener)
    }
}
