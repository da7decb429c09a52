/*
 * Shows a bottom sheet listing the given UPI apps for one order, together with the merchant name,
 * order id and amount. The constructor removes blacklisted app ids from the given list in place,
 * then orders the rest first by a priority list and then by the persisted app list. onCreate
 * binds, fills and themes the views and hands the sorted list to the adapter. Picking an app
 * builds UPI intent payment data, passes it to the pay listener and dismisses the sheet. Back
 * presses and the close icon open an exit confirmation that cancels the sheet.
 */
package com.cashfree.pg.ui.hidden.seamless.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.ui.PaymentInitiationData;
import com.cashfree.pg.core.api.utils.CFUPIApp;
import com.cashfree.pg.core.hidden.network.response.models.config.MerchantInfo;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.dialog.ExitDialog;
import com.cashfree.pg.ui.hidden.persistence.CFUIPersistence;
import com.cashfree.pg.ui.hidden.seamless.adapter.UPISeamlessAdapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UPISeamlessBottomSheetDialog extends BottomSheetDialog {


    private final OrderDetails orderDetails;
    private final MerchantInfo merchantInfo;
    private final CFTheme cfTheme;
    private final UPIPayListener upiPayListener;
    private final ArrayList<CFUPIApp> cfupiApps;
    /**
     * Assigned in initUI, which onCreate runs after setContentView; they are null before that.
     */
    private ImageView ivCancel, ivInfo;
    private TextView tvAmount, tvOrderID, tvMerchantName, tvHeader;
    private RecyclerView recyclerView;
    /**
     * The most recent exit confirmation, if any; a new one replaces it on each back press.
     */
    private ExitDialog exitDialog;
    private View cvDetails;

    public UPISeamlessBottomSheetDialog(@NonNull Context context,
                                        @NonNull ArrayList<CFUPIApp> upiApps,
                                        List<String> staticConfigPriorityArray, List<String> staticConfigBlacklistArray,
                                        OrderDetails orderDetails,
                                        MerchantInfo merchantInfo,
                                        CFTheme cfTheme,
                                        UPIPayListener upiPayListener) {
        super(context);

        //Remove blacklisted upi's
        Iterator<CFUPIApp> iterator = upiApps.iterator();
        // A null or empty blacklist leaves the list untouched. Otherwise matching ids are removed
        // from the caller's own list, which this dialog then keeps and sorts.
        if(null != staticConfigBlacklistArray && !staticConfigBlacklistArray.isEmpty()) {
            while (iterator.hasNext()) {
                CFUPIApp item = iterator.next();
                if (staticConfigBlacklistArray.contains(item.getAppId())) {
                    iterator.remove();
                }
            }
        }
        this.cfupiApps = upiApps;

        //sort upi apps based on priority
        List<String> upiPriorityApps;
        // A non-empty priority list passed in takes precedence over the bundled resource array.
        if(null != staticConfigPriorityArray && !staticConfigPriorityArray.isEmpty()) {
            upiPriorityApps = staticConfigPriorityArray;
        } else {
            //Load from Resource cf_upi_priority_apps
            upiPriorityApps = Arrays.asList(
                    context.getResources()
                            .getStringArray(R.array.cf_upi_priority_apps));
        }
        // Reversing in place, which changes the passed-in list itself, puts the top priority at
        // the highest index, so the descending comparison below ranks it first. For priority [A,
        // B, C] the reversed list is [C, B, A]: A scores 2, B 1, C 0 and unlisted apps -1, giving
        // A, B, C, then the unlisted ones. Collections.sort is stable, so unlisted apps keep their
        // incoming order.
        Collections.reverse(upiPriorityApps);
        Collections.sort(cfupiApps, (c1, c2) -> {
            int i1 = upiPriorityApps.indexOf(c1.getAppId());
            int i2 = upiPriorityApps.indexOf(c2.getAppId());
            return Integer.compare(i2, i1);
        });


        //Sort based on the persisted upi list
        List<String> merchantPriorityList = CFUIPersistence.getInstance().getUPIList();
        // Uses the same index scheme with the persisted list. Because the sort is stable, apps
        // missing from it follow the persisted ones and keep the priority order from the previous
        // sort.
        if(!merchantPriorityList.isEmpty()) {
            Collections.reverse(merchantPriorityList);
            Collections.sort(cfupiApps,
                    (c1, c2) -> {
                        int i1 = merchantPriorityList.indexOf(c1.getAppId());
                        int i2 = merchantPriorityList.indexOf(c2.getAppId());
                        return Integer.compare(i2, i1);
                    });
        }

        this.upiPayListener = upiPayListener;

        this.orderDetails = orderDetails;
        this.merchantInfo = merchantInfo;
        this.cfTheme = cfTheme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initUI, whose findViewById lookups need this layout.
        setContentView(R.layout.cf_dialog_upi_seamless);

        initUI();
        setDetails();
        setTheme();

        // On selection, the chosen app is sent as UPI intent payment data and the sheet closes. On
        // expansion, the list height is fixed to the screen height minus 200 pixels.
        UPISeamlessAdapter upiAdapter = new UPISeamlessAdapter(cfTheme, (appId, appImg, appName) -> {
            PaymentInitiationData paymentInitiationData = new PaymentInitiationData(PaymentMode.UPI_INTENT);
            paymentInitiationData.setName(appName);
            paymentInitiationData.setId(appId);
            paymentInitiationData.setImageRawData(appImg);
            upiPayListener.onPayInitiate(paymentInitiationData);
            dismiss();
        }, () -> {
            // Get the layout parameters of the recyclerView
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();

            // Set the height to the screen height minus 200 pixels
            layoutParams.height = getContext().getResources().getDisplayMetrics().heightPixels - 200;

            // Apply the changes to the layout parameters of the recyclerView
            recyclerView.setLayoutParams(layoutParams);
        });

        // The close icon goes through the same exit confirmation as the back key.
        ivCancel.setOnClickListener(view -> onBackPressed());

        ivInfo.setOnClickListener(view -> {
            expandCollapseInfo();
        });

        // Tapping the details card hides it at once, without the crossfade the info button uses.
        cvDetails.setOnClickListener(view -> cvDetails.setVisibility(View.GONE));

        // Details start hidden; the info button reveals them.
        cvDetails.setVisibility(View.GONE);

        // Rows are built before the adapter is attached, so the first layout already has them.
        upiAdapter.setUpiApps(cfupiApps);

        recyclerView.setAdapter(upiAdapter);

        // Outside taps and the default back-key cancel are both off; back presses reach the
        // override below, which asks for confirmation first.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnShowListener(dialog -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog;
            //fix to prevent bottom sheet being shrunk, bypasses half expanded state
            FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            // Opens straight to fully expanded, skipping the half-expanded state, and any drag is
            // set back to expanded, so the sheet cannot be swiped away.
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            BottomSheetBehavior.from(bottomSheet).addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    //prevent bottomsheet from being dragged down
                    if (newState == BottomSheetBehavior.STATE_DRAGGING)
                        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
        });
    }

    private void setTheme() {
        // Both theme colours go through Color.parseColor, which throws IllegalArgumentException
        // for an unparseable string.
        int textColor = Color.parseColor(this.cfTheme.getPrimaryTextColor());
        int backGroundColor = Color.parseColor(this.cfTheme.getBackgroundColor());
        tvHeader.setTextColor(textColor);
        findViewById(R.id.pl_container).setBackgroundColor(backGroundColor);

        // Tints the icon drawables with the text colour so they match the header.
        DrawableCompat.setTint(ivInfo.getDrawable(), textColor);
        DrawableCompat.setTint(ivCancel.getDrawable(), textColor);

    }

    /**
     * Fades the details card out when it is visible and in otherwise; its visibility only changes
     * when the animation ends, in crossFadeInOut.
     */
    private void expandCollapseInfo() {
        //Crossfade animation
        if (cvDetails.getVisibility() == View.VISIBLE) {
            crossFadeInOut(0.0f);
        } else {
            crossFadeInOut(1.0f);
        }
    }

    private void setDetails() {
        tvMerchantName.setText(merchantInfo.getMerchantName());
        tvOrderID.setText(orderDetails.getOrderId());

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        String amountString;
        // Only USD selects the dollar format; any other currency, including null, uses the rupee
        // format.
        if ("USD".equals(orderDetails.getOrderCurrency())) {
            amountString = getContext().getString(R.string.cf_usd_pay_text_toolbar);
        } else {
            amountString = getContext().getString(R.string.cf_rupee_pay_text_toolbar);
        }
        stringBuilder.append(String.format(amountString, orderDetails.getOrderAmount()));
        // Shrinks the last two characters of the formatted amount to 80% size; the text needs at
        // least two characters, or the span start becomes negative.
        stringBuilder.setSpan(new RelativeSizeSpan(0.8f), stringBuilder.length() - 2, stringBuilder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tvAmount.setText(stringBuilder);
    }

    private void initUI() {
        ivCancel = findViewById(R.id.btn_cancel);
        ivInfo = findViewById(R.id.btn_info);
        tvHeader = findViewById(R.id.tv_header);
        tvMerchantName = findViewById(R.id.tv_mid);
        tvOrderID = findViewById(R.id.tv_order_id);
        recyclerView = findViewById(R.id.upi_rv);
        tvAmount = findViewById(R.id.tv_amount);
        cvDetails = findViewById(R.id.cardView);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An exit dialog still open when this sheet stops is dismissed with it.
        hideExitDialog();
    }

    @Override
    public void onBackPressed() {
        // Dismissing any showing exit dialog first keeps repeated back presses from stacking them;
        // confirming the new one calls cancel on this sheet.
        hideExitDialog();
        exitDialog = new ExitDialog(getContext(), cfTheme, this::cancel);
        exitDialog.show();
    }

    private void hideExitDialog() {
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

    private void crossFadeInOut(float targetAlpha) {
        // Retrieve and cache the system's default “short” animation time.
        long shortAnimationDuration = getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        cvDetails.animate()
                .alpha(targetAlpha)
                .setDuration(shortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // expandCollapseInfo only ever passes 1.0f or 0.0f, so the exact float
                        // comparison holds.
                        if (targetAlpha == 1.0f) {
                            cvDetails.setVisibility(View.VISIBLE);
                        } else {
                            cvDetails.setVisibility(View.GONE);

                        }
                        cvDetails.clearAnimation();
                    }
                });
    }

    /**
     * Receives the payment data for the chosen app; it is called just before the sheet dismisses
     * itself.
     */
    public interface UPIPayListener {
        void onPayInitiate(PaymentInitiationData paymentInitiationData);
    }
}
