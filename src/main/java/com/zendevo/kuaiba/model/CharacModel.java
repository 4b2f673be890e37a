package com.zendevo.kuaiba.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Feature entry shown under a product: a label and its icon URL.
 */
public class CharacModel implements Serializable {

    public String name;
    public String icon;

    public CharacModel(JSONObject obj) {
        if (obj != null) {
            this.name = obj.optString("name");
            this.icon = obj.optString("icon");
        }
    }
}
