// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

/**
 * Plain holder for one message: header fields plus one slot per element type, from TextElem to
 * CardElem. Nothing here ties contentType to the slot that is filled, and every slot left unset
 * stays null.
 */
public class Message {
    private String clientMsgID;
    public String getClientMsgID() { return clientMsgID; }
    public void setClientMsgID(String v) { clientMsgID = v; }
    private String serverMsgID;
    public String getServerMsgID() { return serverMsgID; }
    public void setServerMsgID(String v) { serverMsgID = v; }
    private long createTime;
    public long getCreateTime() { return createTime; }
    public void setCreateTime(long v) { createTime = v; }
    private long sendTime;
    public long getSendTime() { return sendTime; }
    public void setSendTime(long v) { sendTime = v; }
    private int sessionType;
    public int getSessionType() { return sessionType; }
    public void setSessionType(int v) { sessionType = v; }
    private String sendID;
    public String getSendID() { return sendID; }
    public void setSendID(String v) { sendID = v; }
    private String recvID;
    public String getRecvID() { return recvID; }
    public void setRecvID(String v) { recvID = v; }
    private int contentType;
    public int getContentType() { return contentType; }
    public void setContentType(int v) { contentType = v; }
    private String senderNickname;
    public String getSenderNickname() { return senderNickname; }
    public void setSenderNickname(String v) { senderNickname = v; }
    private String senderFaceUrl;
    public String getSenderFaceUrl() { return senderFaceUrl; }
    public void setSenderFaceUrl(String v) { senderFaceUrl = v; }
    private String groupID;
    public String getGroupID() { return groupID; }
    public void setGroupID(String v) { groupID = v; }
    private long seq;
    public long getSeq() { return seq; }
    public void setSeq(long v) { seq = v; }
    private boolean isRead;
    public boolean isRead() { return isRead; }
    public void setRead(boolean v) { isRead = v; }
    private int status;
    public int getStatus() { return status; }
    public void setStatus(int v) { status = v; }
    private String ex;
    public String getEx() { return ex; }
    public void setEx(String v) { ex = v; }
    private String localEx;
    public String getLocalEx() { return localEx; }
    public void setLocalEx(String v) { localEx = v; }
    private TextElem textElem;
    public TextElem getTextElem() { return textElem; }
    public void setTextElem(TextElem v) { textElem = v; }
    private PictureElem pictureElem;
    public PictureElem getPictureElem() { return pictureElem; }
    public void setPictureElem(PictureElem v) { pictureElem = v; }
    private SoundElem soundElem;
    public SoundElem getSoundElem() { return soundElem; }
    public void setSoundElem(SoundElem v) { soundElem = v; }
    private VideoElem videoElem;
    public VideoElem getVideoElem() { return videoElem; }
    public void setVideoElem(VideoElem v) { videoElem = v; }
    private FileElem fileElem;
    public FileElem getFileElem() { return fileElem; }
    public void setFileElem(FileElem v) { fileElem = v; }
    private AtTextElem atTextElem;
    public AtTextElem getAtTextElem() { return atTextElem; }
    public void setAtTextElem(AtTextElem v) { atTextElem = v; }
    private CustomElem customElem;
    public CustomElem getCustomElem() { return customElem; }
    public void setCustomElem(CustomElem v) { customElem = v; }
    private QuoteElem quoteElem;
    public QuoteElem getQuoteElem() { return quoteElem; }
    public void setQuoteElem(QuoteElem v) { quoteElem = v; }
    private MergeElem mergeElem;
    public MergeElem getMergeElem() { return mergeElem; }
    public void setMergeElem(MergeElem v) { mergeElem = v; }
    private NotificationElem notificationElem;
    public NotificationElem getNotificationElem() { return notificationElem; }
    public void setNotificationElem(NotificationElem v) { notificationElem = v; }
    private FaceElem faceElem;
    public FaceElem getFaceElem() { return faceElem; }
    public void setFaceElem(FaceElem v) { faceElem = v; }
    private CardElem cardElem;
    public CardElem getCardElem() { return cardElem; }
    public void setCardElem(CardElem v) { cardElem = v; }
}
