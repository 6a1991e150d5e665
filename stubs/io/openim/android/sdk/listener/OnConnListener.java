// Replaces the OpenIM Android SDK interface of the same name (not served by any registry).
package io.openim.android.sdk.listener;

public interface OnConnListener {
    default void onConnecting() {}

    default void onConnectSuccess() {}

    default void onConnectFailed(int code, String error) {}

    default void onKickedOffline() {}

    default void onUserTokenExpired() {}
}
