// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

public class PictureInfo {
    private String uuid;
    public String getUuid() { return uuid; }
    public void setUuid(String v) { uuid = v; }
    private String type;
    public String getType() { return type; }
    public void setType(String v) { type = v; }
    private long size;
    public long getSize() { return size; }
    public void setSize(long v) { size = v; }
    private int width;
    public int getWidth() { return width; }
    public void setWidth(int v) { width = v; }
    private int height;
    public int getHeight() { return height; }
    public void setHeight(int v) { height = v; }
    private String url;
    public String getUrl() { return url; }
    public void setUrl(String v) { url = v; }
}
