// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

public class SoundElem {
    private String uuid;
    public String getUuid() { return uuid; }
    public void setUuid(String v) { uuid = v; }
    private String soundPath;
    public String getSoundPath() { return soundPath; }
    public void setSoundPath(String v) { soundPath = v; }
    private String sourceUrl;
    public String getSourceUrl() { return sourceUrl; }
    public void setSourceUrl(String v) { sourceUrl = v; }
    private long dataSize;
    public long getDataSize() { return dataSize; }
    public void setDataSize(long v) { dataSize = v; }
    private long duration;
    public long getDuration() { return duration; }
    public void setDuration(long v) { duration = v; }
}
