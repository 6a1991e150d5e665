// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

import java.util.List;

public class C2CReadReceiptInfo {
    private String userID;
    public String getUserID() { return userID; }
    public void setUserID(String v) { userID = v; }
    private List<String> msgIDList;
    public List<String> getMsgIDList() { return msgIDList; }
    public void setMsgIDList(List<String> v) { msgIDList = v; }
    private long readTime;
    public long getReadTime() { return readTime; }
    public void setReadTime(long v) { readTime = v; }
}
