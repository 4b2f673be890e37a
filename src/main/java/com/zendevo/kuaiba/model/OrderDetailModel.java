/*
 * Builds an order-detail view from a JSON object, copying most fields as strings via optString and
 * turning the four order amounts from hundredths into two-decimal text (1999 becomes "19.99"). It
 * also builds a ship address, a coupon, a goods list and a deliver list through the inner classes.
 * With a null object every field stays null and both lists stay empty. With a non-null object,
 * keys that are missing come back from optString as empty strings. The inner classes are
 * non-static, so each nested object holds a reference to its order, and serializing one also
 * writes the order.
 */
package com.zendevo.kuaiba.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailModel implements Serializable{
    public String id;
    public String uid;
    public String use_coupon;
    public String coupon_id;
    public String coupon_price;
    public String all_price;
    /**
     * Filled from the "deliver" array, one optString per element, so a number in the array is
     * stored as its text.
     */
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
    public String process_status;
    public String deliver_price;
    public String remark;
    public String transaction_id;
    public String pay_type;
    public String status;
    public ShipAddress ship_address;
    /**
     * Holds one Goods per element of the "goods" array, in array order.
     */
    public ArrayList<Goods> goods = new ArrayList<>();
    public Coupon coupon;


    public OrderDetailModel(JSONObject obj) {
        if (obj != null) {
            id = obj.optString("id");
            uid = obj.optString("uid");
            use_coupon = obj.optString("use_coupon");
            coupon_id = obj.optString("coupon_id");
            // A missing, null or non-numeric amount counts as 0, as for an order without a coupon.
            // String.format uses the default locale, so the separator may be a comma.
            coupon_price = String.format("%.2f", obj.optDouble("coupon_price", 0) / 100);
            // A value of 12345 becomes "123.45"; a fraction below a hundredth is rounded to two
            // places.
            all_price = String.format("%.2f", obj.optDouble("all_price", 0) / 100);

            express_id = obj.optString("express_id");
            ship_address_id = obj.optString("ship_address_id");
            price = String.format("%.2f", obj.optDouble("price", 0) / 100);
            create_time = obj.optString("create_time");
            update_time = obj.optString("update_time");
            is_pay = obj.optString("is_pay");
            is_deliver = obj.optString("is_deliver");
            is_cancel = obj.optString("is_cancel");
            is_free_shipping = obj.optString("is_free_shipping");
            is_evaluate = obj.optString("is_evaluate");
            order_refund_id = obj.optString("order_refund_id");
            process_status = obj.optString("process_status");
            // Same conversion as the other amounts: 800 becomes "8.00", and a missing key gives
            // "0.00".
            deliver_price = String.format("%.2f", obj.optDouble("deliver_price", 0) / 100);
            remark = obj.optString("remark");
            transaction_id = obj.optString("transaction_id");
            pay_type = obj.optString("pay_type");
            status = obj.optString("status");

            // optJSONObject returns null for a missing or non-object value, and the nested
            // constructors accept null, so ship_address and coupon are always created here,
            // possibly with every field null.
            ship_address = new ShipAddress(obj.optJSONObject("ship_address"));
            coupon = new Coupon(obj.optJSONObject("coupon"));

            JSONArray goodsArray = obj.optJSONArray("goods");
            // The list is new and still empty, so after the loop it matches the array exactly.
            goods.clear();
            if (goodsArray != null && goodsArray.length() > 0) {
                for (int i = 0; i < goodsArray.length(); i++) {
                    // A non-object element gives a null JSONObject; a Goods with all fields null
                    // is still added, so goods.size() always equals the array length.
                    goods.add(new Goods(goodsArray.optJSONObject(i)));
                }
            }

            JSONArray deliveryarray = obj.optJSONArray("deliver");
            deliver.clear();
            if (deliveryarray != null && deliveryarray.length() > 0) {
                for (int i = 0; i < deliveryarray.length(); i++) {
                    // optString(i) returns the element as text, so a JSON null or number is kept
                    // as a string rather than skipped.
                    deliver.add(deliveryarray.optString(i));
                }
            }

        }
    }


    /**
     * One purchased item of the order, read from an element of the "goods" array.
     */
    public class Goods implements Serializable {
        public String id;
        public String good_id;
        public String count;
        public String price;
        public String is_evaluate;
        public String evaluate_id;
        public String order_id;
        public String name;
        public String images;
        public String create_time;
        public String update_time;
        public List<String> relationInfo = new ArrayList<>();


        public Goods(JSONObject obj) {
            if (obj != null) {
                id = obj.optString("id");
                good_id = obj.optString("good_id");
                count = obj.optString("count");
                is_evaluate = obj.optString("is_evaluate");
                evaluate_id = obj.optString("evaluate_id");
                order_id = obj.optString("order_id");
                name = obj.optString("name");
                images = obj.optString("images");
                // Same hundredths-to-two-decimals conversion as the order-level amounts, with 0 for
                // a missing value.
                price = String.format("%.2f", obj.optDouble("price", 0) / 100);
                create_time = obj.optString("create_time");
                update_time = obj.optString("update_time");

                // Only non-empty arrays are copied; when the key is absent the list stays empty
                // rather than null.
                JSONArray relationInfos = obj.optJSONArray("relationInfo");
                if (relationInfos != null && relationInfos.length() > 0) {
                    for (int i = 0; i < relationInfos.length(); i++) {
                        relationInfo.add(relationInfos.optString(i));
                    }
                }
            }

        }
    }

    /**
     * Coupon attached to the order. Only price is converted from hundredths here; conditions stays
     * the raw string from the JSON.
     */
    public class Coupon implements Serializable{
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


        public Coupon(JSONObject obj) {
            if (obj != null) {
                this.id= obj.optString("id");
                this.uid= obj.optString("uid");
                this.coupon_id= obj.optString("coupon_id");
                this.coupon_name=obj.optString("coupon_name");
                this.start_time= obj.optString("start_time");
                this.end_time= obj.optString("end_time");
                this.is_use= obj.optString("is_use");
                this.type= obj.optString("type");
                this.conditions=obj.optString("conditions");
                this.conditions= obj.optString("conditions");
                this.price= String.format("%.2f", obj.optDouble("price", 0) /100);
                this.status = obj.optString("status");
                this.oid= obj.optString("oid");
                this.create_time= obj.optString("create_time");
                this.update_time= obj.optString("update_time");
            }
        }
    }


    /**
     * Delivery address nested in the order, read with the same keys that ShipAddressModel uses,
     * but kept as a separate inner type.
     */
    public class ShipAddress implements Serializable{

        public String id;
        public String uid;
        public String city;
        public String province;
        public String district;
        public String address;
        public String is_default;

        public String telphone;
        public String consignee;
        public String province_str;
        public String status;

        public String city_str;
        public String district_str;
        public String create_time;
        public String update_time;

        public ShipAddress(JSONObject obj) {
            if (obj != null) {
                id = obj.optString("id");
                uid = obj.optString("uid");
                city = obj.optString("city");
                province = obj.optString("province");

                district = obj.optString("district");
                address = obj.optString("address");
                is_default = obj.optString("is_default");
                telphone = obj.optString("telphone");

                consignee = obj.optString("consignee");
                province_str = obj.optString("province_str");
                status = obj.optString("status");
                city_str = obj.optString("city_str");

                district_str = obj.optString("district_str");
                create_time = obj.optString("create_time");
                update_time = obj.optString("update_time");
            }
        }
    }
}
