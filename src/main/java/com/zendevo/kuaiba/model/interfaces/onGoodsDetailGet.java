package com.zendevo.kuaiba.model.interfaces;

import com.zendevo.kuaiba.model.GoodsDetailModel;

/**
 * Implemented by the goods detail pages. getGoodsDetailModel: the host has (re)loaded the model,
 * pull it from the host. onPriceUpdate: the price changed after a spec was chosen.
 */
public interface onGoodsDetailGet {

    void getGoodsDetailModel();

    void onPriceUpdate(GoodsDetailModel.price_system price_system);
}
