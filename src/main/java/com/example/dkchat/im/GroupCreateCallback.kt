/*
 * Wraps an OpenIM OnBase<GroupInfo> callback for group creation and logs each outcome before
 * forwarding it.
 */
package com.example.dkchat.im

import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupInfo

private const val TAG = "OpenIMInitializer"

/**
 * 包装回调，添加日志
 */
class GroupCreateCallback internal constructor(
    private val wrappedCallback: OnBase<GroupInfo>
) : OnBase<GroupInfo> {
    override fun onError(code: Int, error: String?) {
        FileLogger.e(TAG, "创建群聊失败: code=$code, error=$error")
        // The SDK's error text is only logged; the wrapped callback gets the same code with a
        // fixed message.
        wrappedCallback.onError(code, "创建群聊失败")
    }
    
    override fun onSuccess(data: GroupInfo) {
        FileLogger.i(TAG, "创建群聊成功: groupID='${data.groupID}', groupName='${data.groupName}'")
        wrappedCallback.onSuccess(data)
    }
}
