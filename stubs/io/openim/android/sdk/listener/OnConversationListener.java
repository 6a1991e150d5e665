// Replaces the OpenIM Android SDK interface of the same name (not served by any registry).
package io.openim.android.sdk.listener;

import java.util.List;

import io.openim.android.sdk.models.ConversationInfo;

public interface OnConversationListener {
    default void onSyncServerStart() {}

    default void onSyncServerFinish() {}

    default void onNewConversation(List<ConversationInfo> list) {}

    default void onConversationChanged(List<ConversationInfo> list) {}

    default void onTotalUnreadMessageCountChanged(int count) {}
}
