// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

import java.util.List;

public class MergeElem {
    private String title;
    public String getTitle() { return title; }
    public void setTitle(String v) { title = v; }
    private List<String> abstractList;
    public List<String> getAbstractList() { return abstractList; }
    public void setAbstractList(List<String> v) { abstractList = v; }
    private List<Message> multiMessage;
    public List<Message> getMultiMessage() { return multiMessage; }
    public void setMultiMessage(List<Message> v) { multiMessage = v; }
}
