/*
 * Tints an arrow image from the theme and switches it between pointing down and pointing up,
 * animating the change on Lollipop and newer. The constructor installs the tint once on the view,
 * and close and open each replace the drawable.
 */
package com.cashfree.pg.ui.hidden.checkout.subview;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.os.Build;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.ui.R;

public class ArrowView {

    private final AppCompatImageView appCompatImageView;

    public ArrowView(AppCompatImageView appCompatImageView, CFTheme cfTheme) {
        this.appCompatImageView = appCompatImageView;

        // Enabled state uses the theme's primary text colour, disabled shows white; parseColor
        // throws on a theme string it cannot parse.
        int colorOnBackground = Color.parseColor(cfTheme.getPrimaryTextColor());
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled}
        };
        int[] textColors = new int[]{
                colorOnBackground,
                Color.WHITE
        };
        ColorStateList textColorList = new ColorStateList(states, textColors);
        ImageViewCompat.setImageTintList(appCompatImageView, textColorList);
    }

    /**
     * Builds a fresh up-to-down animated drawable on each call, so calling it twice restarts the
     * animation; older platforms just get the static down icon.
     */
    public void close() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AnimatedVectorDrawableCompat avd = AnimatedVectorDrawableCompat.create(appCompatImageView.getContext(), R.drawable.cf_avd_up_to_down);
            appCompatImageView.setImageDrawable(avd);
            Animatable animatable = (Animatable) appCompatImageView.getDrawable();
            animatable.start();
        } else {
            appCompatImageView.setImageResource(R.drawable.cf_ic_down);
        }
    }

    /**
     * Mirror of close: the down-to-up animation, or the static up icon on older platforms.
     */
    public void open() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AnimatedVectorDrawableCompat avd = AnimatedVectorDrawableCompat.create(appCompatImageView.getContext(), R.drawable.cf_avd_down_to_up);
            appCompatImageView.setImageDrawable(avd);
            Animatable animatable = (Animatable) appCompatImageView.getDrawable();
            animatable.start();
        } else {
            appCompatImageView.setImageResource(R.drawable.cf_ic_up);
        }
    }
}
