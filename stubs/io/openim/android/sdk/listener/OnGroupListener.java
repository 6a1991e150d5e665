// Replaces the OpenIM Android SDK interface of the same name (not served by any registry).
package io.openim.android.sdk.listener;

import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.GroupMembersInfo;

public interface OnGroupListener {
    default void onGroupInfoChanged(GroupInfo info) {}

    default void onGroupMemberAdded(GroupMembersInfo info) {}

    default void onGroupMemberDeleted(GroupMembersInfo info) {}

    default void onGroupMemberInfoChanged(GroupMembersInfo info) {}
}
