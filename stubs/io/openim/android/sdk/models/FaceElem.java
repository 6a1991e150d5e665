// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

public class FaceElem {
    private int index;
    public int getIndex() { return index; }
    public void setIndex(int v) { index = v; }
    private String data;
    public String getData() { return data; }
    public void setData(String v) { data = v; }
}
