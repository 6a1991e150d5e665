/*
 * Only logs the outcome of an SDK group avatar update: success with its returned string, or
 * failure with its code and message.
 */
package com.example.dkchat

import io.openim.android.sdk.listener.OnBase

class CreateGroupAvatarCallback : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        com.example.dkchat.utils.FileLogger.e("SetGroupInfo", "更新群头像失败: code=$code, error=$error")
    }

    override fun onSuccess(result: String) {
        com.example.dkchat.utils.FileLogger.i("SetGroupInfo", "更新群头像成功: $result")
    }
}
