/*
 * Finishes a conversation lookup. Both outcomes dismiss whatever popup the shared reference holds
 * at callback time, then start the activity from the given intent. On success the ConversationInfo
 * is first serialized to JSON with the adapter's Gson.
 */
package com.example.dkchat.ui.favorite

import android.content.Context
import android.content.Intent
import android.widget.PopupWindow
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.ConversationInfo
import kotlin.jvm.internal.Ref

internal class FavoritePopupCallback(
    private val popupWindow: Ref.ObjectRef<PopupWindow?>,
    private val ctx: Context,
    private val intent: Intent,
    private val adapter: FavoriteMessageAdapter
) : OnBase<ConversationInfo>{
    /**
     * An error still opens the activity, only without the conversation_json extra.
     */
    override fun onError(code: Int, error: String?) {
        try { popupWindow.element?.dismiss() } catch (_: Exception) {}
        ctx.startActivity(intent)
    }

    override fun onSuccess(info: ConversationInfo) {
        try {
            val json = adapter.gson.toJson(info)
            intent.putExtra("conversation_json", json)
        } catch (_: Exception) {}

        try { popupWindow.element?.dismiss() } catch (_: Exception) {}
        ctx.startActivity(intent)
    }

}
