/*
 * Parses an announcement from JSON. parseAnnouncement is the only place objects are built, and it
 * rejects entries that lack an id or a title.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

public class Announcement {
    private String id;
    private String title;
    private String content;
    private String icon;
    private String banner;
    private boolean unread;

    public static Announcement parseAnnouncement(JSONObject json){
        final String id = json.optString("id");
        final String title = json.optString("title");
        final Announcement an;
        // Both id and title are required; for example {"id":"9"} alone yields null.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(title)) {
            an = null;
        } else {
            an = new Announcement();
            an.setId(id);
            an.setTitle(title);
            // The body text comes from the advertise key, not from a content key.
            an.setContent(json.optString("advertise"));
            // A missing icon or banner becomes an empty string, not null.
            an.setIcon(json.optString("icon"));
            an.setBanner(json.optString("banner"));
            an.setUnread(json.optBoolean("unread"));
        }
        return an;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getContent() {
        return content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIcon() {
        return icon;
    }

    public String getBanner() {
        return banner;
    }

    public void setIcon(String url) {
        this.icon = url;
    }

    public void setBanner(String url) {
        this.banner = url;
    }
}
