/*
 * Data holder for one recharge option, filled by Gson through the field names or the
 * SerializedName keys and read through getters. The int fields rp and lp are read from "r_p" and
 * "l_p" and stay 0 when those keys are absent.
 */
package com.zendevo.kuaiba.model;

import com.google.gson.annotations.SerializedName;

public class RechargeItemModel {
    private String id;
    @SerializedName("recharge_price")
    private String rechargePrice;
    @SerializedName("largess_price")
    private String largessPrice;
    private String status;

    /**
     * Gson maps the JSON key "r_p" to this field and "l_p" to lp below; id and status use their
     * own names as keys.
     */
    @SerializedName("r_p")
    private int rp;
    @SerializedName("l_p")
    private int lp;


    public int getRp() {
        return rp;
    }

    public void setRp(int rp) {
        this.rp = rp;
    }

    public int getLp() {
        return lp;
    }

    public void setLp(int lp) {
        this.lp = lp;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRechargePrice() {
        return rechargePrice;
    }

    public void setRechargePrice(String rechargePrice) {
        this.rechargePrice = rechargePrice;
    }

    public String getLargessPrice() {
        return largessPrice;
    }

    public void setLargessPrice(String largessPrice) {
        this.largessPrice = largessPrice;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
