package com.zendevo.kuaiba.fragment.gooddetails;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The "详情" tab: the product's web description.
 */
public class GoodsDetailFragment extends GoodsInfoWebFragment {
    /**
     * Set when the host loaded its model before the pager created this page; onCreateView then
     * loads the page.
     */
    private boolean modelPending = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (modelPending) {
            modelPending = false;
            super.getGoodsDetailModel();
        }
        return view;
    }

    @Override
    public void getGoodsDetailModel() {
        if (wv_detail != null) {
            super.getGoodsDetailModel();
        } else {
            modelPending = true;
        }
    }
}
