/*
 * Plain serializable holder for image, link, title and description strings, which stay null until
 * assigned.
 */
package com.zendevo.kuaiba.model;

import java.io.Serializable;

public class ShareInfoModel implements Serializable{
    public String img;
    public String link;
    public String title;
    public String desc;
}
