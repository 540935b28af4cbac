/*
 * Volley NetworkImageView whose measuring, once a drawable is present, takes the width straight
 * from the width measure spec and derives the height from the drawable's intrinsic aspect ratio;
 * before any drawable is set it falls back to the standard measuring.
 */
package com.lannorix.auroraforecast.spaceweather;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.lannorix.auroraforecast.utils.LogUtil;

public class SizeFixedNetworkImageView extends NetworkImageView {

    public SizeFixedNetworkImageView(Context context) {
        super(context);
    }

    public SizeFixedNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeFixedNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable d = getDrawable();

        if (d != null) {
            // keep the drawable's aspect ratio for the measured width
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Multiplying before dividing keeps integer precision, for example a 1000 pixel width
            // with a 400 by 200 drawable gives 1000 * 200 / 400 = 500; any remainder is truncated.
            int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();

            setMeasuredDimension(width, height);
            LogUtil.d("SizeFixedNetworkImageView", String.format("setMeasuredDimension( %d, %d);", width, height));
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


}
