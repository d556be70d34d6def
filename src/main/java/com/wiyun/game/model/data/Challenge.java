/*
 * Holds one challenge record and offers several JSON parsers for different shapes. parseChallenge
 * reads the challenge_id key and gender. parseWithBlob and parseDefault key on id and copy the
 * blob. parseSummary reads only the score-related fields. Each parser returns null when its id key
 * is empty, and absent fields take the optX defaults. ChallengeBundle uses parseDefault, and
 * ChallengeEntry uses parseWithBlob.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 挑战对象。
 */
public class Challenge {
    private String id;
    private String fromUsername;
    private String avatar;
    /**
     * Every parser fills this from the score key; it is 0 when the key is absent.
     */
    private int score;
    private String message;
    private String fromUserId;
    private int bidPoint;
    /**
     * Filled from the type key by parseChallenge and parseWithBlob; it stays 0 otherwise.
     */
    private int type;
    /**
     * Set only by parseWithBlob, from the blob key; hasBlob comes from its own key and is not
     * derived from this field.
     */
    private String blob;
    private boolean hasBlob;
    /**
     * True only when the gender key equals F, ignoring case. Only parseChallenge sets it, so the
     * other parsers leave it false.
     */
    private boolean female;

    /**
     * 从json解析对象。
     *
     * @param dict the json java object
     * @return the java instance
     */
    public static Challenge parseChallenge(JSONObject dict) {
        // The object is allocated first and discarded when challenge_id is empty, for example when
        // the JSON uses id instead.
        Challenge challenge = new Challenge();
        String id = dict.optString("challenge_id");
        if (TextUtils.isEmpty(id)) {
            challenge = null;
        } else {
            challenge.setId(id);
            challenge.setFromUsername(dict.optString("username"));
            challenge.setFromUserId(dict.optString("user_id"));
            challenge.setMessage(dict.optString("message"));
            challenge.setBidPoint(dict.optInt("bid_point"));
            challenge.setScore(dict.optInt("score"));
            challenge.setHasBlob(dict.optBoolean("has_blob"));
            challenge.setType(dict.optInt("type"));
            challenge.setAvatar(dict.optString("avatar"));
            // Example: gender "f" or "F" gives true, while "M", empty or missing gives false.
            challenge.setFemale("F".equalsIgnoreCase(dict.optString("gender")));
        }
        return challenge;
    }

    /**
     * 从json解析对象。
     *
     * @param dict the json java object
     * @return the java instance
     */
    public static Challenge parseWithBlob(JSONObject dict) {
        // Same as parseChallenge, except that the key is id, the blob string is copied and gender
        // is not read.
        Challenge challenge = new Challenge();
        String id = dict.optString("id");
        if (TextUtils.isEmpty(id)) {
            challenge = null;
        } else {
            challenge.setId(id);
            challenge.setFromUsername(dict.optString("username"));
            challenge.setFromUserId(dict.optString("user_id"));
            challenge.setMessage(dict.optString("message"));
            challenge.setBidPoint(dict.optInt("bid_point"));
            challenge.setScore(dict.optInt("score"));
            challenge.setHasBlob(dict.optBoolean("has_blob"));
            challenge.setBlob(dict.optString("blob"));
            challenge.setType(dict.optInt("type"));
            challenge.setAvatar(dict.optString("avatar"));
        }
        return challenge;
    }

    /**
     * 从json解析对象。
     *
     * @param dict the json java object
     * @return the java instance
     */
    public static Challenge parseSummary(JSONObject dict) {
        // The lighter form has no user name, user id, type or avatar, so those stay null or 0.
        Challenge challenge = new Challenge();
        String id = dict.optString("id");
        if (TextUtils.isEmpty(id)) {
            challenge = null;
        } else {
            challenge.setId(id);
            challenge.setMessage(dict.optString("message"));
            challenge.setBidPoint(dict.optInt("bid_point"));
            challenge.setScore(dict.optInt("score"));
            challenge.setHasBlob(dict.optBoolean("has_blob"));
        }
        return challenge;
    }

    /**
     * 从json解析对象。
     *
     * @param dict the json java object
     * @return the java instance
     */
    public static Challenge parseDefault(JSONObject dict) {
        // Plain delegation, so any change to parseWithBlob changes this result too.
        return parseWithBlob(dict);
    }


    /**
     * 获取该挑战的竞猜积分。
     *
     * @return 该挑战的竞猜积分
     */
    public int getBidPoint() {
        return bidPoint;
    }

    /**
     * 指定挑战上传分数时是否上传了二进制数据。
     *
     * @param flag 如果有二进制数据，为true
     */
    public void setHasBlob(boolean flag) {
        this.hasBlob = flag;
    }

    /**
     * 设置竞猜积分
     *
     * @param bidPoint
     */
    public void setBidPoint(int bidPoint) {
        this.bidPoint = bidPoint;
    }

    /**
     * 设置挑战ID
     *
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * 获取发出挑战的用户用户名
     *
     * @return 用户用户名
     */
    public String getFromUsername() {
        return fromUsername;
    }

    /**
     * 获取头像
     *
     * @return avatar URL or null
     */
    public String getAvatar() {
        return avatar;
    }

    /**
     * 设置分数
     *
     * @param score
     */
    public void setScore(int score) {
        this.score = score;
    }

    /**
     * 设置挑战留言
     *
     * @param message
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 设置挑战类型
     *
     * @param type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * 设置发出挑战的用户的用户名
     *
     * @param fromUsername
     */
    public void setFromUsername(String fromUsername) {
        this.fromUsername = fromUsername;
    }

    /**
     * 获取用户得到的挑战分数
     *
     * @return 挑战分数
     */
    public int getScore() {
        return score;
    }

    /**
     * 设置头像
     *
     * @param url
     */
    public void setAvatar(String url) {
        this.avatar = url;
    }

    public void setFemale(boolean female) {
        this.female = female;
    }

    /**
     * 获取发出挑战的用户用户ID
     *
     * @return 用户用户ID
     */
    public String getFromUserId() {
        return fromUserId;
    }

    /**
     * 设置发出挑战的用户用户ID
     *
     * @param fromUserId
     */
    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    /**
     * 设置blob
     *
     * @param url
     */
    public void setBlob(String url) {
        // Whatever the parameter name, this stores the blob key's string as is.
        this.blob = url;
    }
}
