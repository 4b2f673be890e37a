package com.zendevo.kuaiba.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Entry of the grid on the me page. Remote entries come from the server with a link and an icon
 * URL; local entries are built in the app with a drawable and a kb:// link.
 */
public class MyFrontModel implements Serializable {

    public String name;
    public String link;
    public String icon;
    public boolean isLocal = false;
    public int localSourceId;
    public String localLink;

    public MyFrontModel() {
    }

    public MyFrontModel(JSONObject obj) {
        if (obj != null) {
            this.name = obj.optString("name");
            this.link = obj.optString("link");
            this.icon = obj.optString("icon");
        }
    }
}
