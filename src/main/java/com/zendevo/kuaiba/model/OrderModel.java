/*
 * Parses an order from JSON into strings, converting money fields from hundredths into two-decimal
 * text. It builds a ShipAddressModel, an inner coupon and a list of OrderGoods, and copies the
 * "deliver" array into strings. The order total is read from the "total_price" key but stored in
 * all_price. A null object leaves every field null and both lists empty. The inner classes are
 * non-static, so each holds a reference to its OrderModel, and serializing it writes the order as
 * well.
 */
package com.zendevo.kuaiba.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderModel implements Serializable{

    public String id;
    public String uid;
    public String use_coupon;
    public String coupon_id;
    public String coupon_price;
    public String all_price;
    public List<String> deliver = new ArrayList<>();
    public String express_id;
    public String ship_address_id;
    public String price;
    public String create_time;
    public String update_time;
    public String is_pay;
    public String is_deliver;
    public String is_cancel;
    public String is_free_shipping;
    public String is_evaluate;
    public String order_refund_id;
    public String deliver_price;
    public String remark;
    public String transaction_id;
    public String pay_type;
    public String status;
    public ShipAddressModel ship_address;
    public List<OrderGoods> goodsArrayList = new ArrayList<>();
    public coupon coupon;

    public OrderModel(JSONObject obj) {
        if (obj != null) {
            id = obj.optString("id");
            uid = obj.optString("uid");
            use_coupon = obj.optString("use_coupon");
            coupon_id = obj.optString("coupon_id");
            coupon_price = String.format("%.2f", obj.optDouble("coupon_price", 0) / 100);
            price = String.format("%.2f", obj.optDouble("price", 0) / 100);
            // The key read is "total_price", not "all_price": a total_price of 2500 yields
            // all_price "25.00".
            all_price = String.format("%.2f", obj.optDouble("total_price", 0) / 100);
            express_id = obj.optString("express_id");
            ship_address_id = obj.optString("ship_address_id");
            is_pay = obj.optString("is_pay");
            is_deliver = obj.optString("is_deliver");
            is_cancel = obj.optString("is_cancel");
            is_free_shipping = obj.optString("is_free_shipping");
            is_evaluate = obj.optString("is_evaluate");
            order_refund_id = obj.optString("order_refund_id");
            deliver_price = String.format("%.2f", obj.optDouble("deliver_price", 0) / 100);
            remark = obj.optString("remark");
            transaction_id = obj.optString("transaction_id");
            pay_type = obj.optString("pay_type");
            status = obj.optString("status");
            create_time = obj.optString("create_time");
            update_time = obj.optString("update_time");

            // optJSONObject gives null for a missing or non-object value, and ShipAddressModel
            // accepts null, so ship_address is always created when obj is non-null.
            ship_address = new ShipAddressModel(obj.optJSONObject("ship_address"));
            // Built the same way, so coupon is non-null even for an order without a coupon, but
            // its fields are then null.
            coupon = new coupon(obj.optJSONObject("coupon"));

            JSONArray deliveryarray = obj.optJSONArray("deliver");
            // The clear only happens when the array has entries; the list starts empty anyway, so
            // the result is the same either way.
            if (deliveryarray != null && deliveryarray.length() > 0) {
                this.deliver.clear();
                for (int i = 0; i < deliveryarray.length(); i++) {
                    this.deliver.add(deliveryarray.optString(i));
                }
            }
            JSONArray goodsArray = obj.optJSONArray("goods");
            // Clearing the new list first means goodsArrayList matches the array one-to-one and in
            // order.
            goodsArrayList.clear();
            if (goodsArray != null && goodsArray.length() > 0) {

                for (int i = 0; i < goodsArray.length(); i++) {
                    // A non-object element gives a null JSONObject and an OrderGoods with every
                    // field null, which is still added.
                    OrderGoods temp = new OrderGoods(goodsArray.optJSONObject(i));
                    goodsArrayList.add(temp);
                }
            }

        }
    }


    /**
     * Coupon applied to the order. Unlike OrderDetailModel.Coupon, both conditions and price are
     * converted from hundredths.
     */
    public class coupon implements Serializable{


        public String id;
        public String uid;
        public String coupon_id;
        public String coupon_name;
        public String start_time;
        public String end_time;
        public String is_use;
        public String type;
        public String conditions;
        public String price;
        public String status;
        public String oid;
        public String create_time;
        public String update_time;


        public coupon(JSONObject obj) {
            if (obj != null) {
                this.id= obj.optString("id");
                this.uid= obj.optString("uid");
                this.coupon_id= obj.optString("coupon_id");
                this.coupon_name=obj.optString("coupon_name");
                this.start_time= obj.optString("start_time");
                this.end_time= obj.optString("end_time");
                this.is_use= obj.optString("is_use");
                this.type= obj.optString("type");
                // For example, 10000 becomes "100.00". A missing value counts as 0.
                this.conditions= String.format("%.2f", obj.optDouble("conditions", 0) / 100);
                // Same conversion as conditions: 500 becomes "5.00", and a missing value gives
                // "0.00".
                this.price= String.format("%.2f", obj.optDouble("price", 0) / 100);;
                this.status = obj.optString("status");
                this.oid= obj.optString("oid");
                this.create_time= obj.optString("create_time");
                this.update_time= obj.optString("update_time");
            }
        }
    }


    /**
     * Purchased item inside an OrderModel, read from one element of the "goods" array.
     */
    public class OrderGoods implements Serializable{

        public String id;
        public String good_id;
        public String price;
        public String count;
        public String is_evaluate;
        public String evaluate_id;
        public String order_id;
        public String create_time;
        public String update_time;
        public String name;
        public String images;
        public List<String> relationInfo = new ArrayList<>();

        public OrderGoods(JSONObject goodsJSONObject) {
            if (goodsJSONObject != null) {

                this.id = goodsJSONObject.optString("id");
                this.good_id = goodsJSONObject.optString("good_id");
                // A missing or non-numeric price counts as 0.
                this.price = String.format("%.2f", goodsJSONObject.optDouble("price", 0) / 100);
                this.count = goodsJSONObject.optString("count");
                this.is_evaluate = goodsJSONObject.optString("is_evaluate");
                this.evaluate_id = goodsJSONObject.optString("evaluate_id");
                this.order_id = goodsJSONObject.optString("order_id");
                this.create_time = goodsJSONObject.optString("create_time");
                this.update_time = goodsJSONObject.optString("update_time");
                this.name = goodsJSONObject.optString("name");
                this.images = goodsJSONObject.optString("images");

                // Missing or empty arrays leave relationInfo as an empty list, never null.
                JSONArray relationInfos = goodsJSONObject.optJSONArray("relationInfo");
                if (relationInfos != null && relationInfos.length() > 0) {
                    relationInfo.clear();
                    for (int i = 0; i < relationInfos.length(); i++) {
                        relationInfo.add(relationInfos.optString(i));
                    }
                }
            }
        }
    }

}
