package com.zendevo.kuaiba.fragment.gooddetails;

import android.support.v4.app.Fragment;

import com.zendevo.kuaiba.model.interfaces.onGoodsDetailGet;

/**
 * Common type of the first ("商品") tab of a product screen, so the host can tell it when the
 * model is loaded or the price changes.
 */
public abstract class BaseInfoFragment extends Fragment implements onGoodsDetailGet {
}
