// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

public class ConversationReq {
    private Boolean isPinned;
    public Boolean getPinned() { return isPinned; }
    public void setPinned(Boolean v) { isPinned = v; }
    private Integer recvMsgOpt;
    public Integer getRecvMsgOpt() { return recvMsgOpt; }
    public void setRecvMsgOpt(Integer v) { recvMsgOpt = v; }
    private Integer groupAtType;
    public Integer getGroupAtType() { return groupAtType; }
    public void setGroupAtType(Integer v) { groupAtType = v; }
    private String ex;
    public String getEx() { return ex; }
    public void setEx(String v) { ex = v; }
}
