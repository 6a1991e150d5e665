// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

import java.util.List;

public class AtTextElem {
    private String text;
    public String getText() { return text; }
    public void setText(String v) { text = v; }
    private List<String> atUserList;
    public List<String> getAtUserList() { return atUserList; }
    public void setAtUserList(List<String> v) { atUserList = v; }
    private List<AtUserInfo> atUsersInfo;
    public List<AtUserInfo> getAtUsersInfo() { return atUsersInfo; }
    public void setAtUsersInfo(List<AtUserInfo> v) { atUsersInfo = v; }
    private Message quoteMessage;
    public Message getQuoteMessage() { return quoteMessage; }
    public void setQuoteMessage(Message v) { quoteMessage = v; }
    private boolean isAtSelf;
    public boolean isAtSelf() { return isAtSelf; }
    public void setAtSelf(boolean v) { isAtSelf = v; }
}
