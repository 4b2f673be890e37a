package com.zendevo.kuaiba.fragment.gooddetails;

/**
 * The "商品" tab of the BaseGoodsDetailActivity screens.
 */
public class NormalGoodsInfoFragment extends GoodsInfoFragment {
    /**
     * Set when the host loaded its model before this page was resumed, whose views and lower web
     * panel then do not exist yet; onResume reads the model instead.
     */
    private boolean modelPending = false;

    @Override
    public void getGoodsDetailModel() {
        if (isResumed()) {
            super.getGoodsDetailModel();
        } else {
            modelPending = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (modelPending) {
            modelPending = false;
            super.getGoodsDetailModel();
        }
    }
}
