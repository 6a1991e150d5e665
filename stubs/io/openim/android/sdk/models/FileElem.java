// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

public class FileElem {
    private String filePath;
    public String getFilePath() { return filePath; }
    public void setFilePath(String v) { filePath = v; }
    private String sourceUrl;
    public String getSourceUrl() { return sourceUrl; }
    public void setSourceUrl(String v) { sourceUrl = v; }
    private String fileName;
    public String getFileName() { return fileName; }
    public void setFileName(String v) { fileName = v; }
    private long fileSize;
    public long getFileSize() { return fileSize; }
    public void setFileSize(long v) { fileSize = v; }
}
