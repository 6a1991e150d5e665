package com.tencent.cloud.tuikit.engine.call

/** Stand-in for the Tencent call engine's observer (served by no registry here): every event is a no-op until overridden. */
abstract class TUICallObserver {
    open fun onCallReceived(callId: String?, callerId: String?, calleeIdList: MutableList<String>?, mediaType: TUICallDefine.MediaType?, extraInfo: TUICallDefine.CallObserverExtraInfo?) {}
    open fun onCallBegin(callId: String?, mediaType: TUICallDefine.MediaType?, extraInfo: TUICallDefine.CallObserverExtraInfo?) {}
    open fun onUserReject(userId: String?) {}
    open fun onUserNoResponse(userId: String?) {}
    open fun onUserLineBusy(userId: String?) {}
    open fun onUserJoin(userId: String?) {}
    open fun onUserLeave(userId: String?) {}
    open fun onUserInviting(userId: String?) {}
    open fun onCallMediaTypeChanged(oldMediaType: TUICallDefine.MediaType?, newMediaType: TUICallDefine.MediaType?) {}
    open fun onError(code: Int, msg: String?) {}
    open fun onCallNotConnected(callId: String?, mediaType: TUICallDefine.MediaType?, reason: TUICallDefine.CallEndReason?, userId: String?, extraInfo: TUICallDefine.CallObserverExtraInfo?) {}
    open fun onCallEnd(callId: String?, mediaType: TUICallDefine.MediaType?, reason: TUICallDefine.CallEndReason?, userId: String?, totalTime: Long, extraInfo: TUICallDefine.CallObserverExtraInfo?) {}
}
