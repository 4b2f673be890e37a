/*
 * Builds a top-level category from JSON: id, name and icon as strings, plus a child list of
 * ProductTypeModel built from the "child" array. A null object leaves the strings null and the
 * list empty.
 */
package com.zendevo.kuaiba.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopClassifyModel implements Serializable{

    public String id;
    public String name;
    public String icon;
    public ArrayList<ProductTypeModel> child = new ArrayList<>();

    public TopClassifyModel(JSONObject obj){
        if(obj != null){
            this.id = obj.optString("id");
            this.name = obj.optString("name");
            this.icon = obj.optString("icon");
            JSONArray childs = obj.optJSONArray("child");
            this.child.clear();
            if(childs != null && childs.length() > 0){
                for(int i=0;i<childs.length();i++){
                    try {
                        // The try sits inside the loop, so a JSONException on one element is
                        // printed and skips only that child; the rest are still added in order.
                        ProductTypeModel temp = new ProductTypeModel((JSONObject) childs.get(i));
                        this.child.add(temp);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
