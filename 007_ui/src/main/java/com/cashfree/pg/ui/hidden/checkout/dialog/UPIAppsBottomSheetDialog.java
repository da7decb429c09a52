/*
 * Shows a bottom sheet listing UPI apps with a pay button pinned beneath the list, and hands the
 * chosen app to the caller as a UPI intent payment. When the sheet is shown, the show listener
 * inflates the button, adds it to the sheet's container and builds the adapter. Tapping a row
 * records its app id in the adapter and, through the adapter's select callback, stores a
 * UPIView.UPIPayment in the button's tag and enables the button. A pay tap reads that tag into a
 * PaymentInitiationData, passes it to UPIPayListener and dismisses the sheet.
 */
package com.cashfree.pg.ui.hidden.checkout.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.ui.PaymentInitiationData;
import com.cashfree.pg.core.api.utils.CFUPIApp;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.subview.MaterialButtonHelper;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.UPIView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

public class UPIAppsBottomSheetDialog extends BottomSheetDialog {

    private final ArrayList<CFUPIApp> cfupiApps;
    private final UPIPayListener upiPayListener;
    private final OrderDetails orderDetails;
    private final CFTheme cfTheme;
    /**
     * Assigned inside the show listener, so it stays null until the sheet is first shown.
     */
    private MaterialButton btnPay;

    public UPIAppsBottomSheetDialog(
            @NonNull Context context,
            @NonNull ArrayList<CFUPIApp> upiApps,
            OrderDetails orderDetails,
            CFTheme cfTheme,
            UPIPayListener upiPayListener
    ) {
        super(context);
        this.cfupiApps = upiApps;
        this.upiPayListener = upiPayListener;
        this.orderDetails = orderDetails;
        this.cfTheme = cfTheme;
    }

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_dialog_upi);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // The wiring waits for the show callback because the material sheet's coordinator,
        // container and design_bottom_sheet views are looked up by id from the dialog at that
        // point.
        setOnShowListener(dialog -> {
            BottomSheetDialog d = (BottomSheetDialog) dialog;
            CoordinatorLayout coordinatorLayout = d.findViewById(com.google.android.material.R.id.coordinator);
            FrameLayout containerLayout = this.findViewById(com.google.android.material.R.id.container);
            View buttonLayout = d.getLayoutInflater().inflate(R.layout.cf_dialog_layout_button, null);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // Bottom gravity in the container keeps the button layout on the sheet's lower edge
            // instead of scrolling with the list.
            params.gravity = Gravity.BOTTOM;
            buttonLayout.setLayoutParams(params);
            containerLayout.addView(buttonLayout);
            // Posted so it runs after the button has been added; the button is measured with
            // unspecified bounds and its natural height becomes the coordinator's bottom margin,
            // e.g. a 72px button leaves a 72px margin so the last list row is not covered.
            buttonLayout.post(() -> {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) coordinatorLayout.getLayoutParams();
                buttonLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                marginLayoutParams.bottomMargin = buttonLayout.getMeasuredHeight();
                containerLayout.requestLayout();
            });
            btnPay = buttonLayout.findViewById(R.id.btn_pay);
            MaterialButtonHelper.setButtonConfig(btnPay, orderDetails, cfTheme);
            // Each selection overwrites the tag with the newest app, so the button carries the
            // last row tapped.
            UPIAdapter upiAdapter = new UPIAdapter(cfTheme, (appId, imageData, name) -> {
                btnPay.setTag(new UPIView.UPIPayment(PaymentMode.UPI_INTENT, appId, imageData, name));
                btnPay.setEnabled(true);
            });
            // The cast reads the tag written by the select callback, which is the only place here
            // that calls setEnabled(true).
            btnPay.setOnClickListener(v -> {
                UPIView.UPIPayment upiPayment = (UPIView.UPIPayment) v.getTag();
                PaymentInitiationData paymentInitiationData = new PaymentInitiationData(PaymentMode.UPI_INTENT);
                paymentInitiationData.setName(upiPayment.getName());
                paymentInitiationData.setId(upiPayment.getId());
                paymentInitiationData.setImageRawData(upiPayment.getData());
                // The caller is notified first and the sheet is dismissed afterwards.
                upiPayListener.onPayInitiate(paymentInitiationData);
                dismiss();
            });
            upiAdapter.setUpiApps(cfupiApps);
            RecyclerView recyclerView = this.findViewById(R.id.upi_rv);
            recyclerView.setAdapter(upiAdapter);
            FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            // Forcing the expanded state opens the sheet at full height at once, so the list and
            // the pinned button show together.
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
    }

    private static class UPIViewHolder extends RecyclerView.ViewHolder {

        public UPIViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Single-choice list: the selection is the one selectedID string, and every row's radio button
     * is recomputed from it on each bind.
     */
    private static class UPIAdapter extends RecyclerView.Adapter<UPIViewHolder> {


        private ArrayList<CFUPIApp> cfupiApps = new ArrayList<>();
        private final UPIAppSelectListener upiAppSelectListener;
        private final CFTheme cfTheme;

        public UPIAdapter(CFTheme cfTheme, UPIAppSelectListener upiAppSelectListener) {
            this.cfTheme = cfTheme;
            this.upiAppSelectListener = upiAppSelectListener;
        }

        /**
         * Null until the first tap; compared with each row's app id to decide which radio is
         * checked.
         */
        private String selectedID = null;

        @SuppressLint("InflateParams")
        @NonNull
        @Override
        public UPIViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating with a null parent drops the root layout params declared in the item
            // layout.
            return new UPIViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cf_dialog_item_upi_app, null));
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onBindViewHolder(@NonNull UPIViewHolder holder, int position) {

            RelativeLayout relativeLayout = holder.itemView.findViewById(R.id.upi_app);
            ImageView upiImageView = holder.itemView.findViewById(R.id.app_img);
            TextView upiAppText = holder.itemView.findViewById(R.id.app_name);
            AppCompatRadioButton rbUpi = holder.itemView.findViewById(R.id.rb_upi);

            setVHTheme(upiAppText, rbUpi);

            // Unchecking explicitly matters because holders are recycled, so a reused row could
            // otherwise keep the checked state of the app it showed before.
            if (!CFTextUtil.isEmpty(selectedID) && selectedID.equals(cfupiApps.get(position).getAppId())) {
                rbUpi.setChecked(true);
            } else {
                rbUpi.setChecked(false);
            }
            upiAppText.setText(cfupiApps.get(position).getDisplayName());

            // The icon arrives as base64 text and is decoded to a bitmap again on every bind, with
            // no caching.
            byte[] imageBytes = Base64.decode(cfupiApps.get(position).getBase64Icon(), Base64.NO_WRAP);
            Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            upiImageView.setImageBitmap(decodedImage);
            // Checking the radio at once gives instant feedback; notifyDataSetChanged then rebinds
            // all rows so the previously chosen one is unchecked, and the dialog is told about the
            // selection last.
            relativeLayout.setOnClickListener(view -> {
                rbUpi.setChecked(true);
                selectedID = cfupiApps.get(position).getAppId();
                notifyDataSetChanged();
                CFUPIApp cfupiApp = cfupiApps.get(position);
                upiAppSelectListener.onSelect(cfupiApp.getAppId(), cfupiApp.getBase64Icon(), cfupiApp.getDisplayName());
            });
        }

        /**
         * Radio tint is the theme's navigation-bar colour when checked and grey otherwise;
         * Color.parseColor throws IllegalArgumentException on a theme string it cannot parse.
         */
        private void setVHTheme(TextView upiAppText, AppCompatRadioButton rbUpi) {
            int buttonBackgroundColor = android.graphics.Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
            int textColor = android.graphics.Color.parseColor(cfTheme.getPrimaryTextColor());
            int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{-android.R.attr.state_checked}};
            int[] backgroundColors = new int[]{buttonBackgroundColor, Color.GRAY};
            upiAppText.setTextColor(textColor);
            CompoundButtonCompat.setButtonTintList(rbUpi, new ColorStateList(states, backgroundColors));
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull UPIViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
        }

        @Override
        public int getItemCount() {
            return cfupiApps.size();
        }

        /**
         * Keeps the caller's list itself rather than a copy, then redraws every row.
         */
        @SuppressLint("NotifyDataSetChanged")
        public void setUpiApps(
                ArrayList<CFUPIApp> cfupiApps) {
            this.cfupiApps = cfupiApps;
            notifyDataSetChanged();
        }

        /**
         * Reports the app id, base64 icon and display name of a tapped row.
         */
        public interface UPIAppSelectListener {
            void onSelect(String appId, String imageData, String name);
        }
    }

    /**
     * Receives the payment data when pay is tapped; the dialog dismisses itself right after this
     * call.
     */
    public interface UPIPayListener {
        void onPayInitiate(PaymentInitiationData paymentInitiationData);
    }
}
