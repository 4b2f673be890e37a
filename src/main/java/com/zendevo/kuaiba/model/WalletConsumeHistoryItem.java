/*
 * Filled by Gson through reflection: type matches its JSON key by field name, and the other fields
 * match through SerializedName. There are no setters or constructor logic, so a key missing from
 * the reply leaves its field null.
 */
package com.zendevo.kuaiba.model;

import com.google.gson.annotations.SerializedName;

/**
 * One wallet history row. Type "1" is money coming in.
 */
public class WalletConsumeHistoryItem {
    private String type;
    @SerializedName("type_str")
    private String typeStr;
    @SerializedName("create_time")
    private String createTime;
    @SerializedName("consume_num")
    private String consumeNum;

    public String getType() {
        return type;
    }

    public String getTypeStr() {
        return typeStr;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getConsumeNum() {
        return consumeNum;
    }
}
