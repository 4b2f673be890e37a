package com.zendevo.kuaiba.fragment.gooddetails;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.acitity.BaseGoodsDetailActivity;
import com.zendevo.kuaiba.model.GoodsDetailModel;
import com.zendevo.kuaiba.model.interfaces.onGoodsDetailGet;

/**
 * The "评价" tab: the product's good-review rate and average score from the host's model.
 */
public class GoodsCommentFragment extends Fragment implements onGoodsDetailGet {
    private TextView tv_good_comment;
    private TextView tv_avg_score;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_goods_comment, container, false);
        tv_good_comment = (TextView) inflate.findViewById(R.id.tv_good_comment);
        tv_avg_score = (TextView) inflate.findViewById(R.id.tv_avg_score);
        // The host may have loaded its model before the pager created this page.
        getGoodsDetailModel();
        return inflate;
    }

    @Override
    public void getGoodsDetailModel() {
        // Before onCreateView the page is not attached yet; onCreateView reads the model then.
        if (tv_good_comment == null) {
            return;
        }
        GoodsDetailModel goodsDetailModel = ((BaseGoodsDetailActivity) getActivity()).getGoodsDetailModel();
        if (goodsDetailModel == null) {
            return;
        }
        tv_good_comment.setText("好评率：" + goodsDetailModel.praise + "%");
        tv_avg_score.setText("评价：" + goodsDetailModel.avg_score + "分");
    }

    @Override
    public void onPriceUpdate(GoodsDetailModel.price_system price_system) {

    }
}
