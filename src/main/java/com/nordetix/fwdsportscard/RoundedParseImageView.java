/*
 * Clips a ParseImageView to the largest circle centred in its bounds before the parent draws, so
 * the picture shows round.
 */
package com.nordetix.fwdsportscard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.parse.ParseImageView;

/**
 * A ParseImageView drawn as a circle, for profile pictures.
 */
public class RoundedParseImageView extends ParseImageView {

    /**
     * The path is reused and reset on each draw, so no path is allocated per frame and size
     * changes are picked up.
     */
    private final Path clip = new Path();

    public RoundedParseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        // For a 200 by 120 view, the circle is centred at (100, 60) with radius 60.
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
