// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

public class FriendshipInfo {
    private String userID;
    public String getUserID() { return userID; }
    public void setUserID(String v) { userID = v; }
    private int result;
    public int getResult() { return result; }
    public void setResult(int v) { result = v; }
}
