// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

public class FriendApplicationInfo {
    private String fromUserID;
    public String getFromUserID() { return fromUserID; }
    public void setFromUserID(String v) { fromUserID = v; }
    private String fromNickname;
    public String getFromNickname() { return fromNickname; }
    public void setFromNickname(String v) { fromNickname = v; }
    private String fromFaceURL;
    public String getFromFaceURL() { return fromFaceURL; }
    public void setFromFaceURL(String v) { fromFaceURL = v; }
    private String toUserID;
    public String getToUserID() { return toUserID; }
    public void setToUserID(String v) { toUserID = v; }
    private String toNickname;
    public String getToNickname() { return toNickname; }
    public void setToNickname(String v) { toNickname = v; }
    private String toFaceURL;
    public String getToFaceURL() { return toFaceURL; }
    public void setToFaceURL(String v) { toFaceURL = v; }
    private int handleResult;
    public int getHandleResult() { return handleResult; }
    public void setHandleResult(int v) { handleResult = v; }
    private String reqMsg;
    public String getReqMsg() { return reqMsg; }
    public void setReqMsg(String v) { reqMsg = v; }
    private String handleMsg;
    public String getHandleMsg() { return handleMsg; }
    public void setHandleMsg(String v) { handleMsg = v; }
    private String handlerUserID;
    public String getHandlerUserID() { return handlerUserID; }
    public void setHandlerUserID(String v) { handlerUserID = v; }
    private long createTime;
    public long getCreateTime() { return createTime; }
    public void setCreateTime(long v) { createTime = v; }
    private long handleTime;
    public long getHandleTime() { return handleTime; }
    public void setHandleTime(long v) { handleTime = v; }
    private String ex;
    public String getEx() { return ex; }
    public void setEx(String v) { ex = v; }
}
