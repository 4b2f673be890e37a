/*
 * Builds a named block with a platform, time window and status from JSON, plus a list of
 * PlateAdModel entries taken from the "images" array. The JSON constructor swallows JSONException,
 * so a failure partway leaves the fields and entries parsed before it. The no-argument
 * constructors let callers fill the fields themselves.
 */
package com.zendevo.kuaiba.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlateModel implements Serializable{
    public String id;
    public String name;
    public String platform;
    public String start_time;
    public String end_time;
    public String status;
    public List<PlateAdModel> plateAdModels = new ArrayList<>();

    /**
     * Leaves every field null and plateAdModels empty, for callers that set fields directly.
     */
    public PlateModel(){}

    public PlateModel(JSONObject obj) {
        if (obj != null) {
            try{
                id = obj.optString("id");
                name = obj.optString("name");
                platform = obj.optString("platform");
                start_time = obj.optString("start_time");
                end_time = obj.optString("end_time");
                status = obj.optString("status");
                // The list is new, so clearing it only ensures the entries are exactly those of
                // "images", in order.
                plateAdModels.clear();
                JSONArray images = obj.optJSONArray("images");
                if(images != null && images.length() > 0) {
                    for(int i=0;i<images.length();i++) {
                        // get(i) returns the raw element, which the cast requires to be a
                        // JSONObject. Each entry is built through the inner constructor and so
                        // keeps a reference to this PlateModel.
                        plateAdModels.add(new PlateAdModel((JSONObject) images.get(i)));
                    }
                }
            }catch (JSONException e){

            }

        }

    }

    /**
     * Inner class, Serializable like the enclosing PlateModel.
     */
    public class PlateAdModel implements Serializable{
        /**
         * Each entry holds its id, ad_id, resource_name, link and image as strings read with
         * optString, so missing keys become empty strings.
         */
        public String id;
        public String ad_id;
        public String resource_name;
        public String link;
        public String image;

        /**
         * Leaves all fields null so a caller can fill them by hand.
         */
        public PlateAdModel(){}

        public PlateAdModel(JSONObject obj){
            if(obj != null) {
                id = obj.optString("id");
                ad_id = obj.optString("ad_id");
                resource_name  = obj.optString("resource_name");
                link = obj.optString("link");
                image = obj.optString("image");
            }
        }
    }

}
