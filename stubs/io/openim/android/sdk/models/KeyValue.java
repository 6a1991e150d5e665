// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

public class KeyValue {
    private String typeKey;
    public String getTypeKey() { return typeKey; }
    public void setTypeKey(String v) { typeKey = v; }
    private String value;
    public String getValue() { return value; }
    public void setValue(String v) { value = v; }
    private long latestUpdateTime;
    public long getLatestUpdateTime() { return latestUpdateTime; }
    public void setLatestUpdateTime(long v) { latestUpdateTime = v; }
}
