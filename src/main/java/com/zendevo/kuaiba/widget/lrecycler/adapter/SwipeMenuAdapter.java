/*
 * Binds CartModel items to swipeable cart rows with a selection checkbox, name, attribute text,
 * purchase limit, prices and a quantity control. User actions are reported outward. Checkbox
 * changes update the item's isSelect and call onItemChecked, quantity edits call changeCount with
 * the new text, and delete calls onDel and then changeCount with "0". Tapping the row body opens
 * the goods detail screen. Listeners capture the position and model from bind time.
 */
package com.zendevo.kuaiba.widget.lrecycler.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.acitity.NormalGoodsDetailActivity;
import com.zendevo.kuaiba.model.CartModel;
import com.zendevo.kuaiba.widget.AmountView;
import com.zendevo.kuaiba.widget.lrecycler.view.SwipeMenuView;
import com.squareup.picasso.Picasso;

public class SwipeMenuAdapter extends ListBaseAdapter<CartModel> {

    /**
     * Optional; while it is null, a delete tap only reports the zero count.
     */
    private onSwipeListener mOnSwipeListener;
    /**
     * Receives selection and quantity changes; when it is null, neither is reported.
     */
    private IChangeCartCount iChangeCartCount;
    private Context context;

    public SwipeMenuAdapter(Context context, IChangeCartCount iChangeCartCount) {
        super(context);
        this.context = context;
        this.iChangeCartCount = iChangeCartCount;
    }

    public interface onSwipeListener {
        void onDel(int pos);
        void onTop(int pos);
    }

    /**
     * changeCount gets the cart item id and the new quantity as text.
     */
    public interface IChangeCartCount {
        void onItemChecked(int position, boolean isChecked);
         void changeCount(String id,String count);
    }

    @Override
    public int getLayoutId() {
        return R.layout.cart_item_layout;
    }

    @Override
    public void onBindItemHolder(SuperViewHolder holder, final int position) {
        View swipeContent = holder.getView(R.id.swipe_content);
        ImageView ivGoods = (ImageView) holder.getView(R.id.iv_goods);
        TextView tvName = (TextView) holder.getView(R.id.tv_name);
        TextView tvAttrs = (TextView) holder.getView(R.id.tv_attrs);
        TextView tvLimit = (TextView) holder.getView(R.id.tv_limit);
        TextView tvNewPrice = (TextView) holder.getView(R.id.tv_new_price);
        TextView tvOldPrice = (TextView) holder.getView(R.id.tv_old_price);
        AmountView amountView = (AmountView) holder.getView(R.id.amount_view);
        Button btnDelete = (Button) holder.getView(R.id.btnDelete);
        final CheckBox checkBox=(CheckBox) holder.getView(R.id.cb_default_address);
        LinearLayout llCheck=(LinearLayout)holder.getView(R.id.ll_check);

        // For a position past the list, no item data is bound and the views keep their earlier
        // content. The swipe setup at the end still runs.
        if (position < getDataList().size()) {
            //绑定数据
            final CartModel cartModel=getDataList().get(position);
            if(cartModel!=null){
                Picasso.with(context).load(cartModel.image).into(ivGoods);
                tvName.setText(cartModel.name);
                // When is_limit_buy is "1", the limit text is built from limit_count. Otherwise it
                // is cleared so a recycled row shows no stale limit.
                if(cartModel.is_limit_buy.equals("1")){
                    tvLimit.setText("每人限购"+cartModel.limit_count+"件");
                }else {
                   tvLimit.setText("");
                }

                // Joins attributes as name:value, each followed by a space. For example,
                // colour:red and size:L give "colour:red size:L " with a trailing space. A null or
                // empty list leaves the text blank.
                String  attrs="";
                if(cartModel.is_relation_attr!=null&&cartModel.is_relation_attr.size()>0){
                    for (int i=0;i<cartModel.is_relation_attr.size();i++){
                        attrs=attrs+cartModel.is_relation_attr.get(i).name+":"+cartModel.is_relation_attr.get(i).value;
                        attrs=attrs+" ";
                    }
                }
                tvAttrs.setText(attrs);
                // a recycled view still holds the previous item's listener
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(cartModel.isSelect);

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(iChangeCartCount!=null){
                            // The model and its list slot are updated before the callback, so
                            // onItemChecked sees the new isSelect.
                            cartModel.isSelect=isChecked;
                            getDataList().set(position,cartModel);
                            iChangeCartCount.onItemChecked(position,isChecked);
                        }
                    }
                });
                // Tapping anywhere in the check area toggles the box, which fires the listener
                // above.
                llCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(checkBox.isChecked()){
                            checkBox.setChecked(false);
                        }else {
                            checkBox.setChecked(true);
                        }
                    }
                });
                // The old price is shown struck through only when is_crossed is "1"; the new price
                // is set in both branches.
                if (cartModel.price_system.is_crossed.equals("1")) {//1：有。0：无
                    tvOldPrice.setVisibility(View.VISIBLE);
                    tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    tvOldPrice.setText("¥" + cartModel.price_system.crossed_price);
                    tvNewPrice.setText("¥" + cartModel.price_system.price);
                } else {
                    tvOldPrice.setVisibility(View.GONE);
                   tvNewPrice.setText("¥" + cartModel.price_system.price);
                }

                // The storage value passed to AmountView is the constant 200, set before the
                // item's current count.
                amountView.setGoods_storage(200);
                amountView.setAmountCount(cartModel.count);
                amountView.setOnAmountChangeListener(new AmountView.OnAmountChangeListener() {
                    @Override
                    public void onTextChanged(String amountText) {
                        if(iChangeCartCount!=null){
                            Log.v("zdxbaidu"," changeCount "+position +"   "+amountText);
                            iChangeCartCount.changeCount(cartModel.id,amountText);
                        }
                    }

                    @Override
                    public void onAmountChange(View view, int amount) {
                    }
                });
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // onDel gets the bound position, and changeCount then reports the item's
                        // quantity as "0".
                        if(mOnSwipeListener!=null){
                            mOnSwipeListener.onDel(position);
                        }
                        if(iChangeCartCount!=null){
                            iChangeCartCount.changeCount(cartModel.id,"0");
                        }
                    }
                });
                swipeContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The detail screen gets the goods id under the "goods" extra.
                        Intent intent = new Intent(context, NormalGoodsDetailActivity.class);
                        intent.putExtra("goods",cartModel.good_id);
                        context.startActivity(intent);
                    }
                });
            }
        }
        ((SwipeMenuView) holder.itemView).setIos(false).setLeftSwipe(true);
    }

    /**
     * Replaces any earlier listener; passing null stops delete callbacks.
     */
    public void setOnDelListener(onSwipeListener mOnSwipeListener) {
        this.mOnSwipeListener = mOnSwipeListener;
    }
}
