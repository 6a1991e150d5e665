// Replaces the OpenIM Android SDK model of the same name (not served by any registry): the fields the app reads.
package io.openim.android.sdk.models;

public class PictureElem {
    private String sourcePath;
    public String getSourcePath() { return sourcePath; }
    public void setSourcePath(String v) { sourcePath = v; }
    private PictureInfo sourcePicture;
    public PictureInfo getSourcePicture() { return sourcePicture; }
    public void setSourcePicture(PictureInfo v) { sourcePicture = v; }
    private PictureInfo bigPicture;
    public PictureInfo getBigPicture() { return bigPicture; }
    public void setBigPicture(PictureInfo v) { bigPicture = v; }
    private PictureInfo snapshotPicture;
    public PictureInfo getSnapshotPicture() { return snapshotPicture; }
    public void setSnapshotPicture(PictureInfo v) { snapshotPicture = v; }
}
