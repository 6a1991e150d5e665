// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

import java.util.List;

/**
 * Plain holder for one conversation's search hits; messageCount is set apart from messageList and
 * never checked against it.
 */
public class SearchResultItem {
    private String conversationID;
    public String getConversationID() { return conversationID; }
    public void setConversationID(String v) { conversationID = v; }
    private int conversationType;
    public int getConversationType() { return conversationType; }
    public void setConversationType(int v) { conversationType = v; }
    private String showName;
    public String getShowName() { return showName; }
    public void setShowName(String v) { showName = v; }
    private String faceURL;
    public String getFaceURL() { return faceURL; }
    public void setFaceURL(String v) { faceURL = v; }
    private int messageCount;
    public int getMessageCount() { return messageCount; }
    public void setMessageCount(int v) { messageCount = v; }
    private List<Message> messageList;
    public List<Message> getMessageList() { return messageList; }
    public void setMessageList(List<Message> v) { messageList = v; }
}
