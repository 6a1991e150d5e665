// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

/**
 * Plain holder for a group's fields: each setter stores its value as given with no check, so unset
 * strings and the three Integer options stay null and the other numeric fields stay 0.
 */
public class GroupInfo {
    private String groupID;
    public String getGroupID() { return groupID; }
    public void setGroupID(String v) { groupID = v; }
    private String groupName;
    public String getGroupName() { return groupName; }
    public void setGroupName(String v) { groupName = v; }
    private String notification;
    public String getNotification() { return notification; }
    public void setNotification(String v) { notification = v; }
    private String introduction;
    public String getIntroduction() { return introduction; }
    public void setIntroduction(String v) { introduction = v; }
    private String faceURL;
    public String getFaceURL() { return faceURL; }
    public void setFaceURL(String v) { faceURL = v; }
    private String ownerUserID;
    public String getOwnerUserID() { return ownerUserID; }
    public void setOwnerUserID(String v) { ownerUserID = v; }
    private long createTime;
    public long getCreateTime() { return createTime; }
    public void setCreateTime(long v) { createTime = v; }
    private int memberCount;
    public int getMemberCount() { return memberCount; }
    public void setMemberCount(int v) { memberCount = v; }
    private int groupType;
    public int getGroupType() { return groupType; }
    public void setGroupType(int v) { groupType = v; }
    private int status;
    public int getStatus() { return status; }
    public void setStatus(int v) { status = v; }
    private String creatorUserID;
    public String getCreatorUserID() { return creatorUserID; }
    public void setCreatorUserID(String v) { creatorUserID = v; }
    private String ex;
    public String getEx() { return ex; }
    public void setEx(String v) { ex = v; }
    private Integer needVerification;
    public Integer getNeedVerification() { return needVerification; }
    public void setNeedVerification(Integer v) { needVerification = v; }
    private Integer lookMemberInfo;
    public Integer getLookMemberInfo() { return lookMemberInfo; }
    public void setLookMemberInfo(Integer v) { lookMemberInfo = v; }
    private Integer applyMemberFriend;
    public Integer getApplyMemberFriend() { return applyMemberFriend; }
    public void setApplyMemberFriend(Integer v) { applyMemberFriend = v; }
    private long notificationUpdateTime;
    public long getNotificationUpdateTime() { return notificationUpdateTime; }
    public void setNotificationUpdateTime(long v) { notificationUpdateTime = v; }
    private String notificationUserID;
    public String getNotificationUserID() { return notificationUserID; }
    public void setNotificationUserID(String v) { notificationUserID = v; }
}
