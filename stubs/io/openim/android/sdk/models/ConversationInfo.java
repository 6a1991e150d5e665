// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

public class ConversationInfo {
    private String conversationID;
    public String getConversationID() { return conversationID; }
    public void setConversationID(String v) { conversationID = v; }
    private int conversationType;
    public int getConversationType() { return conversationType; }
    public void setConversationType(int v) { conversationType = v; }
    private String userID;
    public String getUserID() { return userID; }
    public void setUserID(String v) { userID = v; }
    private String groupID;
    public String getGroupID() { return groupID; }
    public void setGroupID(String v) { groupID = v; }
    private String showName;
    public String getShowName() { return showName; }
    public void setShowName(String v) { showName = v; }
    private String faceURL;
    public String getFaceURL() { return faceURL; }
    public void setFaceURL(String v) { faceURL = v; }
    private int recvMsgOpt;
    public int getRecvMsgOpt() { return recvMsgOpt; }
    public void setRecvMsgOpt(int v) { recvMsgOpt = v; }
    private int unreadCount;
    public int getUnreadCount() { return unreadCount; }
    public void setUnreadCount(int v) { unreadCount = v; }
    private int groupAtType;
    public int getGroupAtType() { return groupAtType; }
    public void setGroupAtType(int v) { groupAtType = v; }
    private String latestMsg;
    public String getLatestMsg() { return latestMsg; }
    public void setLatestMsg(String v) { latestMsg = v; }
    private long latestMsgSendTime;
    public long getLatestMsgSendTime() { return latestMsgSendTime; }
    public void setLatestMsgSendTime(long v) { latestMsgSendTime = v; }
    private String draftText;
    public String getDraftText() { return draftText; }
    public void setDraftText(String v) { draftText = v; }
    private long draftTextTime;
    public long getDraftTextTime() { return draftTextTime; }
    public void setDraftTextTime(long v) { draftTextTime = v; }
    private boolean isPinned;
    public boolean isPinned() { return isPinned; }
    public void setPinned(boolean v) { isPinned = v; }
    private boolean isPrivateChat;
    public boolean isPrivateChat() { return isPrivateChat; }
    public void setPrivateChat(boolean v) { isPrivateChat = v; }
    private int burnDuration;
    public int getBurnDuration() { return burnDuration; }
    public void setBurnDuration(int v) { burnDuration = v; }
    private String ex;
    public String getEx() { return ex; }
    public void setEx(String v) { ex = v; }
}
