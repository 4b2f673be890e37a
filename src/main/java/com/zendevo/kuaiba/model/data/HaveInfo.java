/*
 * Reads the me page counts from JSON once, at construction, mapping red_packet to redPacket.
 * Missing keys give empty strings, a null object leaves all three null, and there are no setters.
 */
package com.zendevo.kuaiba.model.data;

import org.json.JSONObject;

/**
 * Counts shown on the me page: coupons, red packets and points.
 */
public class HaveInfo {

    private String coupon;
    private String redPacket;
    private String integral;

    public HaveInfo(JSONObject obj) {
        if (obj != null) {
            this.coupon = obj.optString("coupon");
            this.redPacket = obj.optString("red_packet");
            this.integral = obj.optString("integral");
        }
    }

    public String getCoupon() {
        return coupon;
    }

    public String getRedPacket() {
        return redPacket;
    }

    public String getIntegral() {
        return integral;
    }
}
