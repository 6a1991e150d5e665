// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

public class QuoteElem {
    private String text;
    public String getText() { return text; }
    public void setText(String v) { text = v; }
    private Message quoteMessage;
    public Message getQuoteMessage() { return quoteMessage; }
    public void setQuoteMessage(Message v) { quoteMessage = v; }
}
