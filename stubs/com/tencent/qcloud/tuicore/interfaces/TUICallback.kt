package com.tencent.qcloud.tuicore.interfaces

/** Stand-in for TUICore's result callback (Tencent TUIKit, served by no registry here). */
abstract class TUICallback {
    abstract fun onSuccess()
    abstract fun onError(errorCode: Int, errorMessage: String)
}
