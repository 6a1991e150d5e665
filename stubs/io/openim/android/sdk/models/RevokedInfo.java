// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

/**
 * Plain holder describing a revoked message: the revoker, the revoke time, and the source
 * message's sender, send time, session type and seq.
 */
public class RevokedInfo {
    private String revokerID;
    public String getRevokerID() { return revokerID; }
    public void setRevokerID(String v) { revokerID = v; }
    private String revokerNickname;
    public String getRevokerNickname() { return revokerNickname; }
    public void setRevokerNickname(String v) { revokerNickname = v; }
    private String clientMsgID;
    public String getClientMsgID() { return clientMsgID; }
    public void setClientMsgID(String v) { clientMsgID = v; }
    private long revokeTime;
    public long getRevokeTime() { return revokeTime; }
    public void setRevokeTime(long v) { revokeTime = v; }
    private long sourceMessageSendTime;
    public long getSourceMessageSendTime() { return sourceMessageSendTime; }
    public void setSourceMessageSendTime(long v) { sourceMessageSendTime = v; }
    private String sourceMessageSendID;
    public String getSourceMessageSendID() { return sourceMessageSendID; }
    public void setSourceMessageSendID(String v) { sourceMessageSendID = v; }
    private String sourceMessageSenderNickname;
    public String getSourceMessageSenderNickname() { return sourceMessageSenderNickname; }
    public void setSourceMessageSenderNickname(String v) { sourceMessageSenderNickname = v; }
    private int sessionType;
    public int getSessionType() { return sessionType; }
    public void setSessionType(int v) { sessionType = v; }
    private long seq;
    public long getSeq() { return seq; }
    public void setSeq(long v) { seq = v; }
}
