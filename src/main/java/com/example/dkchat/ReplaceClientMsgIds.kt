/*
 * Moves a message from its temporary clientMsgID to the real one in the adapter and in
 * loadedMsgKeys.
 */
package com.example.dkchat

import io.openim.android.sdk.models.Message

private fun ChatActivity.replaceClientMsgIds(temp: Message, real: Message) {
    val tempId = temp.clientMsgID
    val realId = real.clientMsgID
    // Null IDs become empty strings here, but only non-blank IDs change loadedMsgKeys.
    messageAdapter.updateMessageClientId(tempId ?: "", realId ?: "")

    val tId = temp.clientMsgID
    val rId = real.clientMsgID
    if (!tId.isNullOrBlank()) loadedMsgKeys.remove(tId)
    if (!rId.isNullOrBlank()) loadedMsgKeys.add(rId)
}
