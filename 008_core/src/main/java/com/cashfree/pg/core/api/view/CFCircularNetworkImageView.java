/*
 * Clips every draw of the parent's image to a circle centred in the view; one Path is reused
 * across draws.
 */
package com.cashfree.pg.core.api.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * A network image view clipped to the circle that fits its bounds.
 */
public class CFCircularNetworkImageView extends CFNetworkImageView {

    private final Path circle = new Path();

    public CFCircularNetworkImageView(Context context) {
        super(context);
    }

    public CFCircularNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circle.reset();
        // Rebuilt on each draw so a resize takes effect; for example a 100x60 view gets radius 30,
        // centred at (50, 30).
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(circle);
        super.onDraw(canvas);
    }
}
