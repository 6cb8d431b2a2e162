/*
 * Holds one notification history entry as plain fields, each with a getter and a setter. Nothing
 * here checks or converts values, so the timestamp stays exactly the text it was set to. The id
 * defaults to 0, highlight to false, and the text fields and icon_url to null until they are set.
 */
package com.galterio.cagtaxi.models;

/**
 * One entry of the notification history, as read from the web service.
 */
public class Notification {
    private int id;
    private String title;
    private String content;
    private String timestamp;
    private boolean highlight;
    private String icon_url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public void setIcon_url(String icon_url) {
        this.icon_url = icon_url;
    }
}
