package com.zendevo.kuaiba.model.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.holder.Holder;
import com.squareup.picasso.Picasso;
import com.zendevo.kuaiba.model.ImagesModel;

/**
 * Banner page showing one product image from its URL.
 */
public class NetworkImageHolderView implements Holder<ImagesModel> {

    private ImageView imageView;

    @Override
    public View createView(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    @Override
    public void UpdateUI(Context context, int position, ImagesModel data) {
        // Picasso rejects an empty path, so an image without URL stays blank.
        if (data != null && !TextUtils.isEmpty(data.image)) {
            Picasso.with(context).load(data.image).into(imageView);
        } else {
            imageView.setImageDrawable(null);
        }
    }
}
