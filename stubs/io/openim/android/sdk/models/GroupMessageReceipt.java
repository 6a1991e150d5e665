// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

public class GroupMessageReceipt {
    private String conversationID;
    public String getConversationID() { return conversationID; }
    public void setConversationID(String v) { conversationID = v; }
}
