// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

public class NotificationElem {
    private String detail;
    public String getDetail() { return detail; }
    public void setDetail(String v) { detail = v; }
}
