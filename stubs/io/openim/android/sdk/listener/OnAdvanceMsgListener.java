// Replaces the OpenIM Android SDK interface of the same name (not served by any registry).
package io.openim.android.sdk.listener;

import java.util.List;

import io.openim.android.sdk.models.C2CReadReceiptInfo;
import io.openim.android.sdk.models.GroupMessageReceipt;
import io.openim.android.sdk.models.KeyValue;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.RevokedInfo;

public interface OnAdvanceMsgListener {
    default void onRecvNewMessage(Message msg) {}

    default void onRecvC2CReadReceipt(List<C2CReadReceiptInfo> list) {}

    default void onRecvGroupMessageReadReceipt(GroupMessageReceipt receipt) {}

    default void onRecvMessageRevokedV2(RevokedInfo info) {}

    default void onRecvMessageExtensionsChanged(String msgID, List<KeyValue> list) {}

    default void onRecvMessageExtensionsDeleted(String msgID, List<String> list) {}

    default void onRecvMessageExtensionsAdded(String msgID, List<KeyValue> list) {}

    default void onMsgDeleted(Message message) {}

    default void onRecvOfflineNewMessage(List<Message> msg) {}

    default void onRecvOnlineOnlyMessage(String s) {}
}
