// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

/**
 * Plain holder for a video element's local paths, URLs, size, duration and snapshot dimensions;
 * setters store values unchecked.
 */
public class VideoElem {
    private String videoPath;
    public String getVideoPath() { return videoPath; }
    public void setVideoPath(String v) { videoPath = v; }
    private String videoUrl;
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String v) { videoUrl = v; }
    private String videoType;
    public String getVideoType() { return videoType; }
    public void setVideoType(String v) { videoType = v; }
    private long videoSize;
    public long getVideoSize() { return videoSize; }
    public void setVideoSize(long v) { videoSize = v; }
    private long duration;
    public long getDuration() { return duration; }
    public void setDuration(long v) { duration = v; }
    private String snapshotPath;
    public String getSnapshotPath() { return snapshotPath; }
    public void setSnapshotPath(String v) { snapshotPath = v; }
    private String snapshotUrl;
    public String getSnapshotUrl() { return snapshotUrl; }
    public void setSnapshotUrl(String v) { snapshotUrl = v; }
    private int snapshotWidth;
    public int getSnapshotWidth() { return snapshotWidth; }
    public void setSnapshotWidth(int v) { snapshotWidth = v; }
    private int snapshotHeight;
    public int getSnapshotHeight() { return snapshotHeight; }
    public void setSnapshotHeight(int v) { snapshotHeight = v; }
}
