// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

public class CustomElem {
    private String data;
    public String getData() { return data; }
    public void setData(String v) { data = v; }
    private String extension;
    public String getExtension() { return extension; }
    public void setExtension(String v) { extension = v; }
    private String description;
    public String getDescription() { return description; }
    public void setDescription(String v) { description = v; }
}
