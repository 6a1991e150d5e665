/*
 * Watches call events from the TUICallEngine and keeps the state of one call at a time in
 * singleton fields: caller, group, media type and last invited user. When this device placed the
 * call, it sends call-event custom messages through OpenIMInitializer, for one-to-one chats only.
 * It also reports "answer" and "hangup" to the backend through RetrofitClient. `init` must run
 * once so the observer is registered. `setCallType` and `setGroupId` can preset state before
 * events arrive. `onCallEnd` and `onCallNotConnected` clear the per-call fields.
 */
package com.example.dkchat.manager

import android.content.Context
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.network.CallReportReq
import com.example.dkchat.utils.FileLogger
import com.tencent.cloud.tuikit.engine.call.TUICallDefine
import com.tencent.cloud.tuikit.engine.call.TUICallEngine
import com.tencent.cloud.tuikit.engine.call.TUICallObserver
import com.tencent.qcloud.tuicore.TUILogin
import io.openim.android.sdk.listener.OnMsgSendCallback
import io.openim.android.sdk.models.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object CallReportingManager {
    private const val TAG = "CallReportingManager"
    /**
     * Set by setGroupId, by onCallReceived, or by onCallBegin only when still empty. A non-empty
     * value marks a group call, so event messages are skipped.
     */
    private var currentGroupId: String? = null
    /**
     * Not cleared when a call ends, so the last value carries into the next call until something
     * overwrites it.
     */
    private var currentMediaType: TUICallDefine.MediaType? = null
    /**
     * Only onCallReceived assigns this. While it is null or empty the local user is treated as the
     * caller, which gates both event messages and status reports.
     */
    private var currentCallerId: String? = null
    /**
     * Becomes true only after the observer is added, so a failed init can be retried.
     */
    private var isInitialized = false
    /**
     * Fallback recipient for event messages whose userId is null or the local user, such as
     * onError, which always passes null.
     */
    private var lastInvitedUserId: String? = null

    /**
     * onCallReceived overwrites this, and so does onCallBegin when it gets a non-null media type.
     */
    fun setCallType(type: TUICallDefine.MediaType) {
        currentMediaType = type
        FileLogger.i(TAG, "Manually set call type: $type")
    }

    fun setGroupId(groupId: String?) {
        currentGroupId = groupId
        FileLogger.i(TAG, "Manually set group ID: $groupId")
    }

    /**
     * Picks a recipient, builds the custom message at once, then sends it only for one-to-one
     * calls. Example: with userId null, lastInvitedUserId "u2" and no group, the message goes to
     * recvID "u2".
     */
    private fun sendCallEventMessage(event: String, time: Int, userId: String?) {
        val myId = TUILogin.getLoginUser()
        
        // userId 为空或等于自己时，使用 onUserInviting 中记录的 lastInvitedUserId 作为目标
        val targetId = if (userId == null || userId == myId) lastInvitedUserId else userId
        
        // 如果事件本身就是邀请事件，且 userId 有效（被邀请的人），记录它
        if (event == "onUserInviting" && userId != null && userId != myId) {
            lastInvitedUserId = userId
        }

        // Nothing is sent or scheduled when there is neither a group nor a person to address.
        if (currentGroupId.isNullOrEmpty() && targetId.isNullOrEmpty()) {
            FileLogger.w(TAG, "sendCallEventMessage: No target to send. event=$event")
            return
        }

        // Any media type other than Video, null included, gives the voice label.
        val typeStr = if (currentMediaType == TUICallDefine.MediaType.Video) "视频通话" else "语音通话"
        
        val message = OpenIMInitializer.createCallCustomMessage(event, typeStr, time)
        
        // 如果是群聊，recvID 为空，使用 groupID
        val finalRecvID = if (currentGroupId.isNullOrEmpty()) targetId else null
        val finalGroupID = currentGroupId
        
        // 仅在单聊中发送通话事件消息，群聊跳过
        if (finalGroupID.isNullOrEmpty()) {
            FileLogger.i(TAG, "Sending call event message: event=$event, type=$typeStr, time=$time, recvID=$finalRecvID, groupID=$finalGroupID")
            
            // 延迟 300ms 后再发送
            CoroutineScope(Dispatchers.Main).launch {
                delay(300)
                OpenIMInitializer.sendMessage(message, finalRecvID, finalGroupID, object : OnMsgSendCallback {
                    override fun onError(errCode: Int, errMsg: String?) {
                        FileLogger.e(TAG, "Failed to send call event message: code=$errCode, error=$errMsg")
                    }
                    override fun onProgress(progress: Long) {}
                    override fun onSuccess(data: Message?) {
                        FileLogger.i(TAG, "Call event message sent successfully: event=$event")
                    }
                })
            }
        } else {
            FileLogger.i(TAG, "Skip sending call event message for group chat: event=$event")
        }
    }

    private val observer = object : TUICallObserver() {
        
        override fun onCallReceived(callId: String?, callerId: String?, calleeIdList: MutableList<String>?, mediaType: TUICallDefine.MediaType?, extraInfo: TUICallDefine.CallObserverExtraInfo?) {
            super.onCallReceived(callId, callerId, calleeIdList, mediaType, extraInfo)
            FileLogger.i(TAG, "onCallReceived: callId=$callId, callerId=$callerId, groupId=${extraInfo?.chatGroupId}")
            // Storing the caller switches the manager into callee mode for the rest of the call.
            currentCallerId = callerId
            currentGroupId = extraInfo?.chatGroupId
            currentMediaType = mediaType
        }

        override fun onCallBegin(callId: String?, mediaType: TUICallDefine.MediaType?, extraInfo: TUICallDefine.CallObserverExtraInfo?) {
            super.onCallBegin(callId, mediaType, extraInfo)
            FileLogger.i(TAG, "onCallBegin: callId=$callId")
            // A group id set earlier, for example through setGroupId, is kept; the extra info only
            // fills an empty slot.
            if (currentGroupId.isNullOrEmpty() && !extraInfo?.chatGroupId.isNullOrEmpty()) {
                currentGroupId = extraInfo?.chatGroupId
            }
            if (mediaType != null) {
                currentMediaType = mediaType
            }
            // On the callee side reportStatus returns early because currentCallerId is set, so in
            // practice only the caller reports "answer", using its own login id. A null media type
            // is sent as "unknown" here.
            if (!callId.isNullOrEmpty()) {
                // 没有记录主叫 ID（自己是主叫）时，使用当前登录用户
                val targetReportId = if (currentCallerId.isNullOrEmpty()) TUILogin.getLoginUser() else currentCallerId
                reportStatus(callId, "answer", targetReportId, when(mediaType) {
                    TUICallDefine.MediaType.Audio -> "audio"
                    TUICallDefine.MediaType.Video -> "video"
                    else -> "unknown"
                })
            }
        }

        override fun onUserReject(userId: String?) {
            super.onUserReject(userId)
            FileLogger.w(TAG, "onUserReject: userId=$userId. The call was rejected.")
            // The same guard appears in the reject, no-response, busy, error and end handlers:
            // only the caller notifies the other party. Here userId is the user who rejected.
            if (currentCallerId.isNullOrEmpty()) {
                sendCallEventMessage("onUserReject", 0, userId)
            }
        }

        override fun onUserNoResponse(userId: String?) {
            super.onUserNoResponse(userId)
            FileLogger.w(TAG, "onUserNoResponse: userId=$userId. The call might be timeout.")
            if (currentCallerId.isNullOrEmpty()) {
                sendCallEventMessage("onUserNoResponse", 0, userId)
            }
        }

        override fun onUserLineBusy(userId: String?) {
            super.onUserLineBusy(userId)
            FileLogger.w(TAG, "onUserLineBusy: userId=$userId. The user is busy.")
            if (currentCallerId.isNullOrEmpty()) {
                sendCallEventMessage("onUserLineBusy", 0, userId)
            }
        }

        override fun onUserJoin(userId: String?) {
            super.onUserJoin(userId)
            FileLogger.i(TAG, "onUserJoin: userId=$userId joined the call.")
        }

        override fun onUserLeave(userId: String?) {
            super.onUserLeave(userId)
            FileLogger.i(TAG, "onUserLeave: userId=$userId left the call.")
        }
        
        override fun onUserInviting(userId: String?) {
            super.onUserInviting(userId)
            FileLogger.i(TAG, "onUserInviting: userId=$userId is being invited.")
            if (!userId.isNullOrEmpty()) {
                lastInvitedUserId = userId
            }
            if (currentCallerId.isNullOrEmpty()) {
                // 我是主叫，如果是 1v1 的邀请，userId 就是对方
            }
        }

        override fun onCallMediaTypeChanged(oldMediaType: TUICallDefine.MediaType?, newMediaType: TUICallDefine.MediaType?) {
            super.onCallMediaTypeChanged(oldMediaType, newMediaType)
            FileLogger.i(TAG, "onCallMediaTypeChanged: old=$oldMediaType, new=$newMediaType")
        }

        override fun onError(code: Int, msg: String?) {
            super.onError(code, msg)
            FileLogger.e(TAG, "onError: code=$code, msg=$msg")
            if (currentCallerId.isNullOrEmpty()) {
                // A null userId makes sendCallEventMessage fall back to lastInvitedUserId.
                sendCallEventMessage("onError", 0, null)
            }
        }

        override fun onCallNotConnected(callId: String?, mediaType: TUICallDefine.MediaType?, reason: TUICallDefine.CallEndReason?, userId: String?, extraInfo: TUICallDefine.CallObserverExtraInfo?) {
            super.onCallNotConnected(callId, mediaType, reason, userId, extraInfo)
            FileLogger.i(TAG, "onCallNotConnected: callId=$callId, reason=$reason")
            if (currentCallerId.isNullOrEmpty()) {
            }
            // Clears per-call state but keeps currentMediaType.
            currentCallerId = null
            currentGroupId = null
            lastInvitedUserId = null
        }

        override fun onCallEnd(callId: String?, mediaType: TUICallDefine.MediaType?, reason: TUICallDefine.CallEndReason?, userId: String?, totalTime: Long, extraInfo: TUICallDefine.CallObserverExtraInfo?) {
            super.onCallEnd(callId, mediaType, reason, userId, totalTime, extraInfo)
            FileLogger.i(TAG, "onCallEnd: callId=$callId, totalTime=$totalTime, reason=$reason")
            // The event message is sent before the timeout check below, so a timed-out call still
            // produces an "onCallEnd" message with its duration.
            if (currentCallerId.isNullOrEmpty()) {
                // 主叫方，userId 无效时使用 lastInvitedUserId 作为目标
                sendCallEventMessage("onCallEnd", totalTime.toInt(), userId)
            }
            
            // 超时未接听（Timeout）时不上报挂断
            if (reason.toString().equals("Timeout", ignoreCase = true)) {
                FileLogger.w(TAG, "Call timeout (no response), skip reporting hangup. callId=$callId")
                currentCallerId = null
                currentGroupId = null
                lastInvitedUserId = null
                return
            }

            // Hangup passes a null callerId, so reportStatus uses the login user. A null media
            // type sends a null callType, unlike "unknown" for answer.
            if ((callId ?: "").length > 0) {
                reportStatus(callId ?: "", "hangup", null, when(mediaType) {
                    TUICallDefine.MediaType.Audio -> "audio"
                    TUICallDefine.MediaType.Video -> "video"
                    else -> null
                })
            }
            // State is cleared only after reportStatus has checked currentCallerId. Clearing it
            // earlier would let the callee report the hangup too.
            currentCallerId = null
            currentGroupId = null
            lastInvitedUserId = null
        }
    }

    fun init(context: Context) {
        if (isInitialized) return
        try {
            // If creating the engine or adding the observer throws, the error is logged and
            // isInitialized stays false.
            val tuiCallEngine = TUICallEngine.createInstance(context)
            tuiCallEngine.addObserver(observer)
            isInitialized = true
            FileLogger.i(TAG, "CallReportingManager initialized")
        } catch (e: Exception) {
            FileLogger.e(TAG, "Failed to initialize CallReportingManager: ${e.message}")
        }
    }

    /**
     * Fires a network report without waiting for it and returns nothing. Failures are only logged.
     */
    private fun reportStatus(callId: String?, action: String?, callerId: String?, callType: String? = null) {
        val myId = TUILogin.getLoginUser()
        
        // 如果我是被叫方，不主动上报状态
        if (!currentCallerId.isNullOrEmpty()) {
            FileLogger.i(TAG, "Skip report: $action, because I am callee (caller is $currentCallerId)")
            return
        }

        // 未传入 callerId 时使用当前登录用户
        val targetReportId = callerId ?: myId 

        // Runs on the IO dispatcher in a new unscoped coroutine. A null callId or action is sent
        // as an empty string.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val req = CallReportReq(callId ?: "", action ?: "", callType, targetReportId)
                val resp = RetrofitClient.api.reportCallStatus(req)
                // Success needs both an HTTP success and a body code of 10000. Otherwise the
                // body's code and msg are logged, both null if there is no body.
                if (resp.isSuccessful && resp.body()?.code == 10000) {
                    FileLogger.i(TAG, "Report success: $action, data=${resp.body()?.data}")
                } else {
                    FileLogger.e(TAG, "Report failed: $action, code=${resp.body()?.code}, msg=${resp.body()?.msg}")
                }
            } catch (e: Exception) {
                FileLogger.e(TAG, "Report exception: $action, error=${e.message}")
            }
        }
    }
}
