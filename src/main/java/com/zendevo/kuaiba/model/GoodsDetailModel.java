/*
 * Reads the full goods detail from server JSON: plain fields by optString, nested objects into the
 * inner activity and price_system types, and three arrays into lists. Unlike GoodModel, the nested
 * objects are only built when their keys are present, so activity and price_system can be null and
 * readers must check, as ChooseGoodsAttrWindow does. The three list fields are created up front
 * and only appended to, so they are never null.
 */
package com.zendevo.kuaiba.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Goods detail. Prices in price_system arrive in hundredths and are kept as two-decimal strings;
 * delivery and deliver are kept as received.
 */
public class GoodsDetailModel implements Serializable {

    public String id;
    public String name;
    public String sec_name;
    public String is_collection;
    public String has_activity;
    /**
     * The field and its type share the name activity. Java tells them apart by context, so new
     * activity(...) below means the nested type.
     */
    public activity activity;
    public price_system price_system;
    public List<Param> product_params = new ArrayList<>();
    public List<ImagesModel> images = new ArrayList<>();
    public String delivery;
    public List<String> deliver = new ArrayList<>();
    public String sales_number;
    public String praise;
    public String avg_score;

    public GoodsDetailModel(JSONObject obj) {
        if (obj != null) {
            this.id = obj.optString("id");
            this.name = obj.optString("name");
            this.sec_name = obj.optString("sec_name");
            this.is_collection = obj.optString("is_collection");
            this.has_activity = obj.optString("has_activity");
            this.delivery = obj.optString("delivery");
            this.sales_number = obj.optString("sales_number");
            this.praise = obj.optString("praise");
            this.avg_score = obj.optString("avg_score");

            JSONObject activityObj = obj.optJSONObject("activity");
            if (activityObj != null) {
                this.activity = new activity(activityObj);
            }
            JSONObject priceObj = obj.optJSONObject("price_system");
            if (priceObj != null) {
                this.price_system = new price_system(priceObj);
            }

            // A missing array leaves its list empty, and an entry that is not an object gives a
            // Param or ImagesModel with null fields.
            JSONArray params = obj.optJSONArray("product_params");
            if (params != null) {
                for (int i = 0; i < params.length(); i++) {
                    product_params.add(new Param(params.optJSONObject(i)));
                }
            }
            JSONArray imageArray = obj.optJSONArray("images");
            if (imageArray != null) {
                for (int i = 0; i < imageArray.length(); i++) {
                    images.add(new ImagesModel(imageArray.optJSONObject(i)));
                }
            }
            JSONArray deliverArray = obj.optJSONArray("deliver");
            if (deliverArray != null) {
                for (int i = 0; i < deliverArray.length(); i++) {
                    // Non-string entries such as numbers are added in their string form, so each
                    // array slot adds exactly one element.
                    deliver.add(deliverArray.optString(i));
                }
            }
        }
    }

    /**
     * Price of the goods, same keys and conversion as PriceSystem.
     */
    public static class price_system extends PriceSystem {

        /**
         * Only forwards to PriceSystem. This subtype is the one that
         * onGoodsDetailGet.onPriceUpdate and ChooseGoodsAttrWindow pass around.
         */
        public price_system(JSONObject obj) {
            super(obj);
        }
    }

    /**
     * Promotion the goods takes part in.
     */
    public static class activity implements Serializable {

        public String name;

        public activity(JSONObject obj) {
            if (obj != null) {
                this.name = obj.optString("name");
            }
        }
    }

    /**
     * One product parameter, e.g. 产地 / 烟台.
     */
    public static class Param implements Serializable {

        public String name;
        public String value;

        public Param(JSONObject obj) {
            if (obj != null) {
                this.name = obj.optString("name");
                this.value = obj.optString("value");
            }
        }
    }
}
