// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

public class TextElem {
    private String content;
    public String getContent() { return content; }
    public void setContent(String v) { content = v; }
}
