/*
 * Copies one goods list entry out of server JSON. Every field is a string read with optString, so
 * a missing key gives an empty string, and a null object leaves every field null.
 */
package com.zendevo.kuaiba.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Goods list entry (recommendations, category, search and favourites lists).
 */
public class GoodModel implements Serializable {

    public String id;
    public String name;
    public String images;
    public String is_hot;
    public String has_activity;
    public String activity_name;
    public String unit;
    public PriceSystem price_system;

    public GoodModel(JSONObject obj) {
        if (obj != null) {
            this.id = obj.optString("id");
            this.name = obj.optString("name");
            this.images = obj.optString("images");
            this.is_hot = obj.optString("is_hot");
            this.has_activity = obj.optString("has_activity");
            this.activity_name = obj.optString("activity_name");
            this.unit = obj.optString("unit");
            // Created even without a price_system key, so with a non-null obj this field is never
            // null.
            this.price_system = new PriceSystem(obj.optJSONObject("price_system"));
        }
    }
}
