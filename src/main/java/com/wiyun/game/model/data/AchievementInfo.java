/*
 * Builds an Achievement from a JSON object by filling fields inherited from the Achievement base
 * class; the setters here are how the parser writes those fields.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import com.wiyun.game.model.Achievement;

import org.json.JSONObject;

/**
 * 成就对象。
 */
public class AchievementInfo extends Achievement {
    /**
     * 从json解析对象。
     *
     * @param dict the json java object
     * @return the java instance
     */
    public static AchievementInfo parseAchievement(JSONObject dict) {
        // Returns null when id is missing or empty. Every other field falls back to the optX
        // default, so an absent point becomes 0, completed becomes false and name becomes an empty
        // string.
        AchievementInfo p = new AchievementInfo();
        String id = dict.optString("id");
        if (TextUtils.isEmpty(id)) {
            p = null;
        } else {
            p.setId(id);
            p.setName(dict.optString("name"));
            p.setDescription(dict.optString("description"));
            p.setPoint(dict.optInt("point"));
            p.setIcon(dict.optString("icon"));
            // Only a JSON boolean, or a string true or false, sets this; anything else leaves it
            // false.
            p.setCompleted(dict.optBoolean("completed"));
            p.setSecret(dict.optBoolean("secret"));
            // The unlock time comes from the complete_time key and is stored unchanged, in
            // whatever units the server sends.
            p.setUnlockTime(dict.optLong("complete_time"));
        }
        return p;
    }

    /**
     * 设置成就积分
     *
     * @param point 分数
     */
    public void setPoint(int point) {
        this.point = point;
    }

    /**
     * 设置解锁时间
     *
     * @param ts
     */
    public void setUnlockTime(long ts) {
        unlockTime = ts;
    }

    /**
     * 设置成就ID
     *
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * 设置是否已完成
     *
     * @param complete
     */
    public void setCompleted(boolean complete) {
        completed = complete;
    }

    /**
     * 设置成就名字
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 设置是否为秘密成就
     *
     * @param secret
     */
    public void setSecret(boolean secret) {
        this.secret = secret;
    }

    /**
     * 设置成就描述
     *
     * @param description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 设置图标
     *
     * @param url
     */
    public void setIcon(String url) {
        // Stores into iconUrl, which the parser fills from the JSON icon key.
        iconUrl = url;
    }
}
