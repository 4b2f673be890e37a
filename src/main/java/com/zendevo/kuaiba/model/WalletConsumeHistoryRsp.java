package com.zendevo.kuaiba.model;

import java.util.List;

/**
 * data of the wallet history reply.
 */
public class WalletConsumeHistoryRsp {
    private List<WalletConsumeHistoryItem> lists;

    public List<WalletConsumeHistoryItem> getLists() {
        return lists;
    }
}
