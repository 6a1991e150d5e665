package com.tencent.cloud.tuikit.engine.common

/** Stand-in for the Tencent call engine's common definitions (served by no registry here). */
object TUICommonDefine {
    interface Callback {
        fun onSuccess()
        fun onError(errCode: Int, errMsg: String?)
    }
}
