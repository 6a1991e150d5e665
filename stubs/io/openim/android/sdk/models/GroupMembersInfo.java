// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

/**
 * Plain holder for one group member's fields, with no checks in the setters; unset strings stay
 * null and numeric fields stay 0.
 */
public class GroupMembersInfo {
    private String groupID;
    public String getGroupID() { return groupID; }
    public void setGroupID(String v) { groupID = v; }
    private String userID;
    public String getUserID() { return userID; }
    public void setUserID(String v) { userID = v; }
    private String nickname;
    public String getNickname() { return nickname; }
    public void setNickname(String v) { nickname = v; }
    private String faceURL;
    public String getFaceURL() { return faceURL; }
    public void setFaceURL(String v) { faceURL = v; }
    private int roleLevel;
    public int getRoleLevel() { return roleLevel; }
    public void setRoleLevel(int v) { roleLevel = v; }
    private long joinTime;
    public long getJoinTime() { return joinTime; }
    public void setJoinTime(long v) { joinTime = v; }
    private String operatorUserID;
    public String getOperatorUserID() { return operatorUserID; }
    public void setOperatorUserID(String v) { operatorUserID = v; }
    private String inviterUserID;
    public String getInviterUserID() { return inviterUserID; }
    public void setInviterUserID(String v) { inviterUserID = v; }
    private long muteEndTime;
    public long getMuteEndTime() { return muteEndTime; }
    public void setMuteEndTime(long v) { muteEndTime = v; }
    private String ex;
    public String getEx() { return ex; }
    public void setEx(String v) { ex = v; }
}
