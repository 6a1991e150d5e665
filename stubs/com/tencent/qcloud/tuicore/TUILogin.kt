package com.tencent.qcloud.tuicore

import android.content.Context
import com.tencent.qcloud.tuicore.interfaces.TUICallback

/**
 * Stand-in for TUICore's TUILogin (Tencent TUIKit, served by no registry here): login records the
 * user for the call stand-ins, logout clears it. There is no Tencent service to check the UserSig
 * against; an empty user id or UserSig is refused.
 */
object TUILogin {
    @Volatile
    private var loginUser: String? = null

    fun login(context: Context, sdkAppId: Int, userId: String?, userSig: String?, callback: TUICallback?) {
        if (userId.isNullOrEmpty() || userSig.isNullOrEmpty()) {
            callback?.onError(-1, "userId or userSig is empty")
            return
        }
        TUIConfig.init(context)
        loginUser = userId
        callback?.onSuccess()
    }

    fun logout(callback: TUICallback?) {
        loginUser = null
        callback?.onSuccess()
    }

    fun isUserLogined() = loginUser != null

    fun getLoginUser(): String? = loginUser

    fun getAppContext(): Context? = TUIConfig.getAppContext()
}
