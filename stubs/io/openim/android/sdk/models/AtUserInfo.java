// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

public class AtUserInfo {
    private String atUserID;
    public String getAtUserID() { return atUserID; }
    public void setAtUserID(String v) { atUserID = v; }
    private String groupNickname;
    public String getGroupNickname() { return groupNickname; }
    public void setGroupNickname(String v) { groupNickname = v; }
}
