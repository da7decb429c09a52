/*
 * Drives the collapsing checkout header: it colours the bar from the theme, fades the merchant
 * name and amount as the bar collapses, and fills in merchant name, amount and logo. The
 * constructor finds every view first, then applies the theme and attaches the offset listener.
 * setMerchantInfo loads the logo over the network and, when there is no logo or the load fails,
 * draws a letter placeholder; in each of these paths the Action is then run once.
 */
package com.cashfree.pg.ui.hidden.checkout.subview;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.view.CFCircularNetworkImageView;
import com.cashfree.pg.core.api.view.CFNetworkImageView;
import com.cashfree.pg.core.hidden.network.response.models.config.MerchantInfo;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.ui.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;

public class ToolbarView {

    private final View cfToolbarCurveView;
    private final View cfToolbarView;
    private final AppBarLayout appBarLayout;
    private final MaterialToolbar materialToolbar;
    private final CollapsingToolbarLayout collapsingToolbarLayout;
    private final TextView tvMerchantName;
    private final TextView tvAmount;
    private final TextView tvToolbar;
    private final CFCircularNetworkImageView cfCircularNetworkImageView;
    private final CFTheme cfTheme;

    public ToolbarView(
            @NonNull CoordinatorLayout coordinatorLayout,
            @NonNull CFTheme cfTheme
    ) {
        // The text views and toolbar are found inside the app bar, while the merchant logo is
        // looked up from the whole coordinator layout.
        appBarLayout = coordinatorLayout.findViewById(R.id.app_bar);
        this.cfTheme = cfTheme;
        collapsingToolbarLayout = appBarLayout.findViewById(R.id.toolbar_layout);
        cfCircularNetworkImageView = coordinatorLayout.findViewById(R.id.civ_merchant_logo);
        cfToolbarView = appBarLayout.findViewById(R.id.cf_toolbar_view);
        cfToolbarCurveView = appBarLayout.findViewById(R.id.cf_toolbar_view_curve);
        materialToolbar = appBarLayout.findViewById(R.id.toolbar);
        tvMerchantName = appBarLayout.findViewById(R.id.tv_merchant_name);
        tvToolbar = appBarLayout.findViewById(R.id.tv_toolbar);
        tvAmount = appBarLayout.findViewById(R.id.tv_amount);
        // setTheme has to follow every lookup, since it reads the toolbar, text views and curve
        // view.
        setTheme();
        setListeners();
    }

    public MaterialToolbar getMaterialToolbar() {
        return materialToolbar;
    }

    private void setListeners() {
        // Attach animation listener
        appBarLayout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> {
            // Calculate alpha value for merchant name based on collapsed/expanded state
            float offsetAlpha = (appBarLayout.getY() * -1) / appBarLayout.getTotalScrollRange();
            // The collapsed fraction comes from the bar's Y position; multiplying by 4 fades
            // quickly, e.g. with a 400px scroll range and the bar 50px up the fraction is 0.125,
            // the name's alpha 0.7 - 0.5 = 0.2 and the amount's 1 - 0.5 = 0.5; the name vanishes
            // at 0.175 and the amount at 0.25.
            tvMerchantName.setAlpha(Math.max(0f, 0.7f - (offsetAlpha * 4)));
            tvAmount.setAlpha(Math.max(0f, 1f - (offsetAlpha * 4)));
        });
    }

    private void setTheme() {

        // Header background is the theme colour when enabled and white when disabled; the text
        // colour goes to the title, merchant name, amount and navigation icon.
        int backgroundColor = android.graphics.Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        int textColor = android.graphics.Color.parseColor(cfTheme.getNavigationBarTextColor());
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled}
        };
        int[] backgroundColors = new int[]{
                backgroundColor,
                Color.WHITE
        };
        ColorStateList backGroundColorList = new ColorStateList(states, backgroundColors);
        ViewCompat.setBackgroundTintList(cfToolbarView, backGroundColorList);

        // The curve drawable is mutated before filtering so the tint does not reach other views
        // sharing it; Q and newer use BlendModeColorFilter, older versions the PorterDuff SRC_ATOP
        // filter.
        Drawable toolbarCurveViewDrawable = cfToolbarCurveView.getBackground();
        if (toolbarCurveViewDrawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                toolbarCurveViewDrawable.mutate().setColorFilter(new BlendModeColorFilter(backgroundColor, BlendMode.SRC_ATOP));
            } else {
                toolbarCurveViewDrawable.mutate().setColorFilter(new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP));
            }
        }

        tvToolbar.setTextColor(textColor);
        tvMerchantName.setTextColor(textColor);
        tvAmount.setTextColor(textColor);
        materialToolbar.setTitleTextColor(textColor);
        if (materialToolbar.getNavigationIcon() != null) {
            DrawableCompat.setTint(materialToolbar.getNavigationIcon(), textColor);
        }
    }

    /**
     * Snapshot of the logo view with an initial drawn over it; the view must already have a
     * nonzero width and height, since Bitmap.createBitmap rejects zero sizes.
     */
    private Bitmap viewToBitmap(
            CFCircularNetworkImageView view,
            int backgroundColor,
            int textColor,
            String merchantName
    ) {
        Bitmap result = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        float scale = view.getResources().getDisplayMetrics().density;
        Canvas canvas = new Canvas(result);
        canvas.drawColor(backgroundColor);
        view.draw(canvas);
        Paint paint = new Paint();
        paint.setColor(textColor);
        paint.setAntiAlias(true);
        // 52 times the display density, so the letter scales with screen density.
        paint.setTextSize(52.0f * scale);
        paint.setTextAlign(Paint.Align.CENTER);

        // An empty name gives an empty string, leaving only the fill colour and the view's own
        // drawing.
        String firstLetter = CFTextUtil.isEmpty(merchantName) ? "" : merchantName.substring(0, 1);

        Rect boundsText = new Rect();
        paint.getTextBounds(firstLetter, 0, firstLetter.length(), boundsText);
        // Centres the glyph box: for a 100px bitmap and text bounds 40px tall with bottom 2, y is
        // 70 and the baseline 68, so the glyph spans 30 to 70.
        int y = (result.getHeight() + boundsText.height()) / 2;
        canvas.drawText(firstLetter, result.getWidth() / 2.0f, y - boundsText.bottom, paint);
        return result;
    }

    /**
     * setExpanded animates by default, and the offset listener fades the texts as the bar moves.
     */
    public void close() {
        appBarLayout.setExpanded(false);
    }


    public void open() {
        appBarLayout.setExpanded(true);
    }

    /**
     * The load listener is attached before loadUrl so neither outcome is missed; the Action runs
     * after a successful load, after the placeholder on failure, or straight away when there is no
     * logo URL.
     */
    public void setMerchantInfo(MerchantInfo merchantInfo, OrderDetails orderDetails, Action action) {
        CFNetworkImageView.ImageLoadListener imageLoadListener = new CFNetworkImageView.ImageLoadListener() {
            @Override
            public void onLoadSuccess() {
                action.onAction();
            }

            @Override
            public void onLoadFailure() {
                setPlaceholderIcon(merchantInfo);
                action.onAction();
            }
        };
        cfCircularNetworkImageView.setImageLoadListener(imageLoadListener);
        String merchantFormat = appBarLayout.getContext().getString(R.string.cf_pay_merchant);
        tvMerchantName.setText(String.format(merchantFormat, merchantInfo.getMerchantName()));
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        String amountString;
        // Same currency rule and 80% span over the last two characters as MaterialButtonHelper,
        // using the toolbar's own format strings.
        if ("USD".equals(orderDetails.getOrderCurrency())) {
            amountString = appBarLayout.getContext().getString(R.string.cf_usd_pay_text_toolbar);
        } else {
            amountString = appBarLayout.getContext().getString(R.string.cf_rupee_pay_text_toolbar);
        }
        stringBuilder.append(String.format(amountString,
                orderDetails.getOrderAmount()));
        stringBuilder.setSpan(new RelativeSizeSpan(0.8f),
                stringBuilder.length() - 2,
                stringBuilder.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvAmount.setText(stringBuilder);

        if (!CFTextUtil.isEmpty(merchantInfo.getMerchantLogo())) {
            cfCircularNetworkImageView.loadUrl(merchantInfo.getMerchantLogo(), 0);
        } else {
            setPlaceholderIcon(merchantInfo);
            action.onAction();
        }
    }

    /**
     * Draws the placeholder from the theme's navigation-bar colours and the first letter of the
     * merchant name, replacing what the image view showed.
     */
    private void setPlaceholderIcon(MerchantInfo merchantInfo) {
        int backgroundColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        int textColor = Color.parseColor(cfTheme.getNavigationBarTextColor());
        cfCircularNetworkImageView.setImageBitmap(
                viewToBitmap(cfCircularNetworkImageView, textColor, backgroundColor, merchantInfo.getMerchantName())
        );
    }
}
