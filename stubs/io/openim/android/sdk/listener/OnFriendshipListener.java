// Replaces the OpenIM Android SDK interface of the same name (not served by any registry).
package io.openim.android.sdk.listener;

import io.openim.android.sdk.models.FriendApplicationInfo;

public interface OnFriendshipListener {
    default void onFriendApplicationAdded(FriendApplicationInfo u) {}

    default void onFriendApplicationAccepted(FriendApplicationInfo u) {}

    default void onFriendApplicationDeleted(FriendApplicationInfo u) {}

    default void onFriendApplicationRejected(FriendApplicationInfo u) {}
}
