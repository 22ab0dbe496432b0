package com.nordetix.fwdsportscard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

/**
 * Uses the smaller shot_statistics_small_view layout in place of the parent's own initView, and
 * hooks up its warning icon.
 */
public class ShotStatisticsSmallView extends ShotStatisticsView {


    public ShotStatisticsSmallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView(Context context) {

        View view = LayoutInflater.from(context)
                .inflate(R.layout.shot_statistics_small_view, this, true);

        imageViewWarning = (ImageView) view.findViewById(R.id.imageViewWarning);

        // The icon's clicks go to this view's own onClick handler, so the warning view must exist
        // in the small layout.
        imageViewWarning.setOnClickListener(this);
    }


}
