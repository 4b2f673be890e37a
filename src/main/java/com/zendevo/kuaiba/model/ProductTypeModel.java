/*
 * Reads a product type's id, name, icon and level from JSON as strings; a null object leaves them
 * all null.
 */
package com.zendevo.kuaiba.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ProductTypeModel implements Serializable {
    public String id;
    public String name;
    public String icon;
    public String level;
    public ProductTypeModel(JSONObject obj){
        if(obj != null){
            this.id = obj.optString("id");
            this.name = obj.optString("name");
            this.icon = obj.optString("icon");
            this.level = obj.optString("level");
        }

    }
}
