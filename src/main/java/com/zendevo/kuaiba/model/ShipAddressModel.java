/*
 * Parses a shipping address from JSON into strings: numeric-looking province, city and district
 * values plus their _str counterparts, contact details, default flag, status and timestamps. A
 * null object leaves every field null; a missing key becomes an empty string. OrderModel builds
 * one of these for its ship_address.
 */
package com.zendevo.kuaiba.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ShipAddressModel implements Serializable{
    public String id;
    public String uid;
    public String province;
    public String city;
    public String district;
    public String address;
    public String is_default;
    public String telphone;
    public String consignee;
    public String status;
    public String create_time;
    public String update_time;
    public String province_str;
    public String city_str;
    public String district_str;

    public ShipAddressModel(JSONObject obj){
        if(obj != null) {
            id = obj.optString("id");
            uid = obj.optString("uid");
            province  = obj.optString("province");
            city =  obj.optString("city");
            district = obj.optString("district");
            address = obj.optString("address");
            is_default = obj.optString("is_default");
            telphone = obj.optString("telphone");
            consignee = obj.optString("consignee");
            status = obj.optString("status");
            create_time = obj.optString("create_time");
            update_time = obj.optString("update_time");
            province_str = obj.optString("province_str");
            city_str = obj.optString("city_str");
            district_str = obj.optString("district_str");
        }
    }

}
