/*
 * Turns the group-list upload response into a toast. Success needs an HTTP success, a non-null
 * body and a body code of 10000. In that case already picks the already-saved message over the
 * newly-saved one. Any other outcome shows the retry message.
 */
package com.example.dkchat

import com.example.dkchat.network.BaseResponse
import com.example.dkchat.utils.ToastUtils
import retrofit2.Response

class GroupSaveResultToast(
    private val addResp: Response<BaseResponse<Map<String, Any>>>,
    private val activity: ConversationSettingsActivity,
    private val already: Boolean
) {
    fun show() {
        val body = addResp.body()
        val code = body?.code
        if (addResp.isSuccessful == true && body != null && code == 10000) {
            ToastUtils.showToast(
                activity,
                if (already) "群聊已在通讯录，无需重复保存"
                else "群聊已保存到通讯录"
            )
        } else {
            ToastUtils.showToast(activity, "保存失败，请重试")
        }
    }
}
