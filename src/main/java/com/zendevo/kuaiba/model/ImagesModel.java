/*
 * Holds one image's id and URL from server JSON. A missing key gives an empty string, which
 * NetworkImageHolderView shows as a blank page.
 */
package com.zendevo.kuaiba.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One banner image of a product.
 */
public class ImagesModel implements Serializable {

    public String id;
    public String image;

    public ImagesModel(JSONObject obj) {
        if (obj != null) {
            this.id = obj.optString("id");
            this.image = obj.optString("image");
        }
    }
}
