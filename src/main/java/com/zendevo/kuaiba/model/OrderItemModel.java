/*
 * Builds one entry of an order list from JSON and converts the four amount fields from hundredths
 * into two-decimal strings. The goods array becomes Goods objects, each with a nested Info. After
 * parsing, every Goods is stamped with the order's id and process_status, so an item can be shown
 * or acted on without its parent order. With a null object nothing is read and goodsList stays
 * empty.
 */
package com.zendevo.kuaiba.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderItemModel implements Serializable {
    public String id;
    public String uid;
    public String use_coupon;
    public String coupon_id;
    public String coupon_price;
    public String price;
    public String total_price;
    public String express_id;
    public String ship_address_id;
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
    public String clear_stock;
    public String create_time;
    public String update_time;
    public String expired_time;
    public String refund_status;
    public String process_status;
    public String not_to_pay;

    public List<Goods> goodsList = new ArrayList<>();

    public OrderItemModel(JSONObject obj) {
        if (obj != null) {
            id = obj.optString("id");
            uid = obj.optString("uid");
            use_coupon = obj.optString("use_coupon");
            coupon_id = obj.optString("coupon_id");
            // A missing, null or non-numeric amount counts as 0, as for an order without a coupon.
            coupon_price = String.format("%.2f", obj.optDouble("coupon_price", 0) / 100);
            // Same hundredths conversion: 4990 becomes "49.90".
            price = String.format("%.2f", obj.optDouble("price", 0) / 100);
            // total_price is stored under its own name here; each amount keeps its own key.
            total_price = String.format("%.2f", obj.optDouble("total_price", 0) / 100);
            express_id = obj.optString("express_id");
            ship_address_id = obj.optString("ship_address_id");
            is_pay = obj.optString("is_pay");
            is_deliver = obj.optString("is_deliver");
            is_cancel = obj.optString("is_cancel");
            is_free_shipping = obj.optString("is_free_shipping");
            is_evaluate = obj.optString("is_evaluate");
            order_refund_id = obj.optString("order_refund_id");
            // A missing deliver_price gives "0.00", just as free shipping would.
            deliver_price = String.format("%.2f", obj.optDouble("deliver_price", 0) / 100);
            remark = obj.optString("remark");
            transaction_id = obj.optString("transaction_id");
            pay_type = obj.optString("pay_type");
            status = obj.optString("status");
            clear_stock = obj.optString("clear_stock");
            create_time = obj.optString("create_time");
            update_time = obj.optString("update_time");
            expired_time = obj.optString("expired_time");
            refund_status = obj.optString("refund_status");
            process_status = obj.optString("process_status");
            not_to_pay = obj.optString("not_to_pay");

            JSONArray goods = obj.optJSONArray("goods");
            // The list is freshly created, so clearing leaves it empty before the elements are
            // added in array order.
            goodsList.clear();
            if (goods != null && goods.length() > 0) {
                for (int i = 0; i < goods.length(); i++) {
                    goodsList.add(new Goods(goods.optJSONObject(i)));
                }
            }

            // Runs after all items exist, overwriting each Goods id, which was read from the item
            // JSON, with the order id, and copying the order's process_status into it. Code that
            // needs the item's own id should use good_id.
            for (int i = 0; i < goodsList.size(); i++) {
                Goods goodsItem = goodsList.get(i);
                goodsItem.process_status = process_status;
                goodsItem.id = id;
                // The element is already changed in place; set puts the same object back at the
                // same index.
                goodsList.set(i, goodsItem);
            }
        }
    }

    /**
     * Line item of an order-list entry; id and process_status end up holding order values after
     * the outer constructor runs.
     */
    public class Goods implements Serializable {
        public String id;
        public String good_id;
        public String price;
        public String count;
        public String status;
        public String process_status;
        public Info info;

        public Goods(JSONObject obj) {
            id = obj.optString("id");
            // price is kept as the raw JSON text, not converted from hundredths like the order
            // amounts.
            price = obj.optString("price");
            count = obj.optString("count");
            good_id = obj.optString("good_id");
            if (obj != null) {
                // A missing "info" object gives an Info with all fields null, so info itself is
                // never null after this.
                info = new Info(obj.optJSONObject("info"));
            }
        }
    }

    /**
     * Short product description (id, name and img_list as a raw string) nested in each Goods.
     */
    public class Info implements Serializable {
        public String id;
        public String name;
        public String img_list;

        public Info(JSONObject obj) {
            if (obj != null) {
                id = obj.optString("id");
                name = obj.optString("name");
                img_list = obj.optString("img_list");
            }
        }
    }
}
