// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

public class CardElem {
    private String userID;
    public String getUserID() { return userID; }
    public void setUserID(String v) { userID = v; }
    private String nickname;
    public String getNickname() { return nickname; }
    public void setNickname(String v) { nickname = v; }
    private String faceURL;
    public String getFaceURL() { return faceURL; }
    public void setFaceURL(String v) { faceURL = v; }
    private String ex;
    public String getEx() { return ex; }
    public void setEx(String v) { ex = v; }
}
