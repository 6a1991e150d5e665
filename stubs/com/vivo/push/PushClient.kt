package com.vivo.push

import android.content.Context
import com.vivo.push.listener.IPushQueryActionListener
import java.util.UUID

/**
 * Stand-in for vivo's push client (com.vivo.push, served by no registry here): push turns on once the
 * client is initialised with the privacy statement agreed, and the regId, derived from the app's
 * package name, is answered while push is on.
 */
class PushClient private constructor(private val context: Context) {
    companion object {
        private var instance: PushClient? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context) =
            instance ?: PushClient(context.applicationContext ?: context).also { instance = it }
    }

    private var config: PushConfig? = null
    private var pushOn = false

    fun initialize(config: PushConfig) {
        this.config = config
    }

    fun turnOnPush(listener: IPushActionListener?) {
        pushOn = config?.agreePrivacyStatement == true
        listener?.onStateChanged(if (pushOn) 0 else 1)
    }

    fun getRegId(listener: IPushQueryActionListener?) {
        if (pushOn) listener?.onSuccess(regId()) else listener?.onFail(1)
    }

    internal fun regId() = UUID.nameUUIDFromBytes("vivo:${context.packageName}".toByteArray()).toString()
}

class PushConfig private constructor(val agreePrivacyStatement: Boolean) {
    class Builder {
        private var agreePrivacyStatement = false

        fun agreePrivacyStatement(agree: Boolean) = apply { agreePrivacyStatement = agree }
        fun build() = PushConfig(agreePrivacyStatement)
    }
}

interface IPushActionListener {
    fun onStateChanged(state: Int)
}
