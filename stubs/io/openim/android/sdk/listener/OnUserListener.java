// Replaces the OpenIM Android SDK interface of the same name (not served by any registry).
package io.openim.android.sdk.listener;

import io.openim.android.sdk.models.UserInfo;

public interface OnUserListener {
    default void onSelfInfoUpdated(UserInfo info) {}
}
