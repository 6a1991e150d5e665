package com.tencent.cloud.tuikit.engine.call

/** Stand-in for the Tencent call engine's definitions (served by no registry here). */
object TUICallDefine {
    enum class MediaType { Audio, Video }

    class CallParams

    enum class CallEndReason { Timeout }

    class CallObserverExtraInfo(val chatGroupId: String? = null)
}
