package com.galterio.cagtaxi.models;

/**
 * A photo or video attached to feedback. Type 0 is an image and 1 a video; a thumbnail of "nil"
 * means the file itself is shown scaled.
 */
public class Media {
    private String caption;
    private String fileUrl;
    private String thumbnailUrl;
    private int type;
    private long file_size;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getFile_size() {
        return file_size;
    }

    public void setFile_size(long file_size) {
        this.file_size = file_size;
    }
}
