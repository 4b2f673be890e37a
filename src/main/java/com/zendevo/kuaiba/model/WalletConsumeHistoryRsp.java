/*
 * Filled by Gson. lists matches its key by name and stays null when the key is absent, while
 * allPage is read from all_page and stays 0 when it is absent.
 */
package com.zendevo.kuaiba.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * data of the wallet history reply.
 */
public class WalletConsumeHistoryRsp {
    private List<WalletConsumeHistoryItem> lists;
    @SerializedName("all_page")
    private int allPage;

    public List<WalletConsumeHistoryItem> getLists() {
        return lists;
    }

    public int getAllPage() {
        return allPage;
    }
}
