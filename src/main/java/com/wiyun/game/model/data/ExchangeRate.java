/*
 * Parses a points exchange rate from JSON; objects built by parseExchange carry an id, a name and
 * an integer rate.
 */
package com.wiyun.game.model.data;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 积分兑换
 */
public class ExchangeRate {
    private String id;
    private String name;
    private int rate;

    /**
     * 从json解析积分兑换对象。
     *
     * @param dict the json java object
     * @return the java instance
     */
    public static final ExchangeRate parseExchange(JSONObject dict) {
        ExchangeRate er;
        // An empty or missing id yields null, and no object is allocated in that case.
        String id = dict.optString("id");
        if (TextUtils.isEmpty(id)) {
            er = null;
        } else {
            er = new ExchangeRate();
            er.setId(id);
            er.setName(dict.optString("name"));
            // The rate comes from the exchange key; a missing value becomes 0.
            er.setRate(dict.optInt("exchange"));
        }
        return er;
    }


    /**
     * 设置兑换比率
     *
     * @param rate
     */
    public void setRate(int rate) {
        this.rate = rate;
    }

    /**
     * 设置积分兑换ID
     *
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * 设置积分兑换名字
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }
}
