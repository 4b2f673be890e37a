/*
 * Parses one cart row from server JSON with org.json's opt getters, so a missing key gives an
 * empty string instead of an exception. Nested price data goes to PriceSystem and each attribute
 * object to a RelationAttr. isSelect is left for the cart list to set.
 */
package com.zendevo.kuaiba.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One cart row. id is the cart row id, good_id the id of the goods in it.
 */
public class CartModel implements Serializable {

    public String id;
    public String good_id;
    public String count;
    public String image;
    public String name;
    public String is_limit_buy;
    public String limit_count;
    /**
     * Created up front and only appended to, so it is never null. It stays empty when the key is
     * missing or the array is empty.
     */
    public List<RelationAttr> is_relation_attr = new ArrayList<>();
    public PriceSystem price_system;
    // Selection in the cart list, not from the server.
    public boolean isSelect = false;

    public CartModel(JSONObject obj) {
        if (obj != null) {
            this.id = obj.optString("id");
            this.good_id = obj.optString("good_id");
            this.count = obj.optString("count");
            this.image = obj.optString("image");
            this.name = obj.optString("name");
            this.is_limit_buy = obj.optString("is_limit_buy");
            this.limit_count = obj.optString("limit_count");
            // Built even when the price_system key is missing, so with a non-null obj this field
            // is never null. PriceSystem then receives a null object.
            this.price_system = new PriceSystem(obj.optJSONObject("price_system"));

            JSONArray attrs = obj.optJSONArray("is_relation_attr");
            if (attrs != null && attrs.length() > 0) {
                for (int i = 0; i < attrs.length(); i++) {
                    // An entry that is not an object gives null here, which yields a RelationAttr
                    // whose name and value stay null.
                    is_relation_attr.add(new RelationAttr(attrs.optJSONObject(i)));
                }
            }
        }
    }

    public static class RelationAttr implements Serializable {

        public String name;
        public String value;

        public RelationAttr(JSONObject obj) {
            if (obj != null) {
                this.name = obj.optString("name");
                this.value = obj.optString("value");
            }
        }
    }
}
