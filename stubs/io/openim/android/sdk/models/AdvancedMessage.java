// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

import java.util.List;

public class AdvancedMessage {
    private List<Message> messageList;
    public List<Message> getMessageList() { return messageList; }
    public void setMessageList(List<Message> v) { messageList = v; }
    private boolean isEnd;
    public boolean isEnd() { return isEnd; }
    public void setEnd(boolean v) { isEnd = v; }
    private int errCode;
    public int getErrCode() { return errCode; }
    public void setErrCode(int v) { errCode = v; }
    private String errMsg;
    public String getErrMsg() { return errMsg; }
    public void setErrMsg(String v) { errMsg = v; }
    private long lastMinSeq;
    public long getLastMinSeq() { return lastMinSeq; }
    public void setLastMinSeq(long v) { lastMinSeq = v; }
}
