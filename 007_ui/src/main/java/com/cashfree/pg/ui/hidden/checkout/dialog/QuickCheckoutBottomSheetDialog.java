/*
 * Shows a bottom sheet that lists the saved quick payment modes from a QuickCheckout, lets the
 * user pick one by radio row, and passes the pick to a QuickCheckoutListener. onCreate wires a
 * RecyclerView adapter whose item callback stores the chosen PaymentInitiationData in the pay
 * button's tag and enables the button, which starts disabled. The adapter pre-selects row 0 on its
 * first bind and keeps the checked row in checkedPosition. On a click it unchecks every other
 * holder it has bound. Pressing pay hands the tagged data to the listener and dismisses; the
 * show-others link dismisses with no callback.
 */
package com.cashfree.pg.ui.hidden.checkout.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.ui.PaymentInitiationData;
import com.cashfree.pg.core.api.view.CFNetworkImageView;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.QuickCheckout;
import com.cashfree.pg.ui.hidden.checkout.subview.MaterialButtonHelper;
import com.cashfree.pg.ui.hidden.persistence.CFUIPersistence;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class QuickCheckoutBottomSheetDialog extends BottomSheetDialog {

    private RecyclerView recyclerView;
    private TextView itemShowOthers;
    private MaterialButton payBtn;
    private TextView title;
    private TextView message;

    private final CFTheme cfTheme;
    private final QuickCheckout quickCheckout;
    private final OrderDetails orderDetails;
    private final QuickCheckoutListener quickCheckoutListener;

    public QuickCheckoutBottomSheetDialog(
            @NonNull Context context,
            @NonNull QuickCheckout quickCheckout,
            OrderDetails orderDetails,
            CFTheme cfTheme,
            QuickCheckoutListener quickCheckoutListener
    ) {
        super(context, R.style.CFBottomSheetDialog);

        this.quickCheckout = quickCheckout;
        this.orderDetails = orderDetails;
        this.cfTheme = cfTheme;
        this.quickCheckoutListener = quickCheckoutListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recorded as soon as the dialog is built, so the flag is set whichever way the sheet is
        // later closed.
        CFUIPersistence.getInstance().setQuickCheckoutShown(true);

        setContentView(R.layout.cf_dialog_quick_checkout);

        recyclerView = findViewById(R.id.rv_quick_checkout);
        itemShowOthers = findViewById(R.id.tv_show_others);
        payBtn = findViewById(R.id.btn_pay);
        title = findViewById(R.id.tv_quick_title);
        message = findViewById(R.id.tv_quick_message);

        // Stays disabled until the adapter reports a selection, because the pay click handler
        // casts the button tag, and only that report sets the tag.
        payBtn.setEnabled(false);

        QuickCheckoutAdapter quickCheckoutAdapter = new QuickCheckoutAdapter(
                cfTheme,
                quickCheckout,
                paymentInitiationData -> {
                    // The tag is the only hand-off of the selection to the pay click handler; each
                    // new selection overwrites it.
                    payBtn.setTag(paymentInitiationData);
                    payBtn.setEnabled(true);
                }
        );

        recyclerView.setLayoutManager(new LinearLayoutManager(
                getContext(),
                RecyclerView.VERTICAL,
                false
        ));

        recyclerView.setAdapter(quickCheckoutAdapter);

        // Called after setAdapter but before the list lays out, so the flag is set when row 0 is
        // first bound; that bind reports row 0 and enables pay. With an empty list no row binds
        // and pay stays disabled.
        quickCheckoutAdapter.setFirstEnabled();

        setTheme();
        setListeners();
    }

    private void setListeners() {
        // Closes without calling quickCheckoutListener, so the caller receives no selection.
        itemShowOthers.setOnClickListener(v -> this.dismiss());
        payBtn.setOnClickListener(v -> {
            // The tag holds the latest selection, set in the same callback that enables the
            // button, so a click always finds data here.
            quickCheckoutListener.onSelect((PaymentInitiationData) payBtn.getTag());
            this.dismiss();
        });
    }

    private void setTheme() {
        MaterialButtonHelper.setButtonConfig(payBtn, orderDetails, cfTheme);

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so both
        // theme colors must be valid color strings.
        int primaryTextColor = Color.parseColor(cfTheme.getPrimaryTextColor());
        int buttonBackgroundColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());

        // ColorStateList uses the first state set the view matches: enabled views get the theme
        // color, and disabled ones, matched by the negated state_enabled, get gray.
        int[][] statesList = new int[][] {
                new int[] { android.R.attr.state_enabled },
                new int[] { -android.R.attr.state_enabled }
        };

        int[] textColors = new int[] {
                primaryTextColor,
                Color.GRAY
        };

        int[] backgroundColors = new int[] {
                buttonBackgroundColor,
                Color.GRAY
        };

        ColorStateList textColorStateList = new ColorStateList(statesList, textColors);
        ColorStateList buttonBackgroundColorStateList = new ColorStateList(statesList, backgroundColors);

        // The show-others link takes the navigation bar background color as its text color, not
        // the primary text color.
        itemShowOthers.setTextColor(buttonBackgroundColorStateList);
        title.setTextColor(textColorStateList);
        message.setTextColor(textColorStateList);

        Drawable drawable = ResourcesCompat.getDrawable(
                getContext().getResources(),
                R.drawable.cf_quick_checkout_divider, getContext().getTheme()
        );

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                getContext(),
                RecyclerView.VERTICAL
        );

        // Without the custom drawable the decoration keeps its default divider.
        if (drawable != null) {
            dividerItemDecoration.setDrawable(drawable);
        }

        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    /**
     * Binds each QuickPaymentMode to a row and keeps one row checked: checkedPosition restores the
     * check on rebind, and the set of bound holders lets a click uncheck visible rows.
     */
    private static class QuickCheckoutAdapter extends RecyclerView.Adapter<QuickCheckoutViewHolder> {

        private final CFTheme cfTheme;
        private final List<QuickCheckout.QuickPaymentMode> quickPaymentModes;
        /**
         * Every holder that has been bound is added here and never removed; the set ignores
         * repeats of the same holder.
         */
        private final HashSet<QuickCheckoutVHCallback> quickCheckoutVHCallbacks = new HashSet<>();
        /**
         * Set by setFirstEnabled and cleared on the first bind of row 0, so the pre-selection and
         * its report happen once.
         */
        private boolean isFirstSelected = false;
        /**
         * The row whose radio button is checked, -1 for none. A bind checks only this row.
         */
        private int checkedPosition = -1;
        private final QuickCheckoutItemListener quickCheckoutItemListener;

        public QuickCheckoutAdapter(
                CFTheme cfTheme,
                QuickCheckout quickCheckout,
                QuickCheckoutItemListener quickCheckoutItemListener
        ) {
            this.cfTheme = cfTheme;
            this.quickPaymentModes = quickCheckout.getQuickPaymentModes();
            this.quickCheckoutItemListener = quickCheckoutItemListener;
        }

        @NonNull
        @SuppressLint("InflateParams")
        @Override
        public QuickCheckoutViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with a null parent, so layout params on the row's root element are not
            // applied.
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.cf_dialog_item_quick_payment_mode,
                    null
            );
            return new QuickCheckoutViewHolder(view, cfTheme);
        }

        @Override
        public void onBindViewHolder(@NonNull QuickCheckoutViewHolder holder, int position) {
            holder.onBind(quickPaymentModes.get(position));

            // Pre-selects the first row once, at its first bind, and reports it, which is what
            // enables the pay button.
            if (isFirstSelected && position == 0) {
                isFirstSelected = false;
                checkedPosition = 0;
                quickCheckoutItemListener.onSelect(getPaymentData(quickPaymentModes.get(position)));
            }
            // A recycled holder shows the check of the row it now holds.
            if (position == checkedPosition) {
                holder.onSelected();
            } else {
                holder.onClear();
            }

            // The lambda captures this bind's position; each rebind sets a new listener, so the
            // value always matches the row the holder now shows.
            holder.relativeLayout.setOnClickListener(view -> {
                // Recording the row first means a later bind of this row, even in another recycled
                // holder, shows it checked.
                checkedPosition = position;
                holder.onSelected();
                // Only holders in quickCheckoutVHCallbacks are unchecked; a row that is bound
                // later takes its state from checkedPosition instead.
                updateOtherButtons(holder);
                quickCheckoutItemListener.onSelect(getPaymentData(quickPaymentModes.get(position)));
            });

            quickCheckoutVHCallbacks.add(holder);
        }

        /**
         * Copies the mode, name, code, phone and id of one list entry into a new
         * PaymentInitiationData, so each selection report is a fresh object.
         */
        private PaymentInitiationData getPaymentData(QuickCheckout.QuickPaymentMode quickPaymentMode) {
            PaymentInitiationData paymentInitiationData = new PaymentInitiationData(quickPaymentMode.getPaymentMode());

            paymentInitiationData.setName(quickPaymentMode.getName());
            paymentInitiationData.setCode(quickPaymentMode.getCode());
            paymentInitiationData.setPhoneNo(quickPaymentMode.getPhone());
            paymentInitiationData.setId(quickPaymentMode.getId());

            return paymentInitiationData;
        }

        @Override
        public int getItemCount() {
            return quickPaymentModes.size();
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull QuickCheckoutViewHolder holder) {
            holder.onDetached();
            super.onViewDetachedFromWindow(holder);
        }

        private void updateOtherButtons(QuickCheckoutVHCallback quickCheckoutVHCallback) {
            for (QuickCheckoutVHCallback qc : quickCheckoutVHCallbacks) {
                if (qc != quickCheckoutVHCallback) {
                    qc.onClear();
                }
            }
        }

        public void setFirstEnabled() {
            isFirstSelected = true;
        }

        public interface QuickCheckoutItemListener {
            void onSelect(PaymentInitiationData paymentInitiationData);
        }
    }

    /**
     * One row: shows a mode's name, mode title, masked phone or UPI id and icon, and checks or
     * clears its radio button through QuickCheckoutVHCallback.
     */
    private static class QuickCheckoutViewHolder extends RecyclerView.ViewHolder implements QuickCheckoutVHCallback {

        private final RelativeLayout relativeLayout;
        private final CFNetworkImageView itemImageView;
        private final TextView itemNameText;
        private final TextView itemPhoneText;
        private final TextView itemModeText;
        private final AppCompatRadioButton rb;
        private boolean isDetached = true;
        private final CFTheme cfTheme;

        public QuickCheckoutViewHolder(@NonNull View itemView, CFTheme cfTheme) {
            super(itemView);

            this.relativeLayout = itemView.findViewById(R.id.quick_checkout_app);
            this.itemImageView = itemView.findViewById(R.id.app_img);
            this.itemNameText = itemView.findViewById(R.id.app_name);
            this.itemPhoneText = itemView.findViewById(R.id.tv_payment_no);
            this.itemModeText = itemView.findViewById(R.id.app_mode);
            this.rb = itemView.findViewById(R.id.rb_quick_checkout);
            this.cfTheme = cfTheme;

            setVHTheme();
        }

        public void onBind(@NonNull QuickCheckout.QuickPaymentMode quickPaymentMode) {
            isDetached = false;

            // A phone number takes priority; a UPI collect entry without one shows its id instead,
            // and any other mode hides the line.
            if (!CFTextUtil.isEmpty(quickPaymentMode.getPhone())) {
                itemPhoneText.setText(maskPhoneNo(quickPaymentMode.getPhone()));
                itemPhoneText.setVisibility(View.VISIBLE);
            } else {
                if (quickPaymentMode.getPaymentMode() == PaymentMode.UPI_COLLECT) {
                    itemPhoneText.setText(formatUPIID(quickPaymentMode.getId()));
                    itemPhoneText.setVisibility(View.VISIBLE);
                } else {
                    itemPhoneText.setVisibility(View.GONE);
                }
            }

            // A UPI collect row shows the mode title in the name slot and hides the separate mode
            // label; other modes show the entry name and the mode title.
            if (quickPaymentMode.getPaymentMode() == PaymentMode.UPI_COLLECT) {
                itemModeText.setVisibility(View.GONE);
                itemNameText.setText(getModeTitle(quickPaymentMode.getPaymentMode()));
            } else {
                itemModeText.setVisibility(View.VISIBLE);
                itemModeText.setText(getModeTitle(quickPaymentMode.getPaymentMode()));
                itemNameText.setText(quickPaymentMode.getName());
            }

            // UPI intent icons arrive inline as Base64 and are decoded to a bitmap, and with no
            // icon the image view is left as it was; other modes load their icon URL with a tinted
            // placeholder.
            if(quickPaymentMode.getPaymentMode() == PaymentMode.UPI_INTENT) {
                if(quickPaymentMode.getBase64Icon() != null) {
                    byte[] decodedBytes = Base64.decode(quickPaymentMode.getBase64Icon(), Base64.NO_WRAP);
                    Bitmap decodedImage = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                    itemImageView.setImageBitmap(decodedImage);
                }
            } else{
                itemImageView.loadUrl(quickPaymentMode.getIconURL(), getThemedDrawable(getPlaceHolder(quickPaymentMode.getPaymentMode())));
            }

        }

        @NonNull
        private String formatUPIID(@NonNull String upi) {
            // Only the part before the first "@" is shortened: one over 11 characters keeps its
            // first and last four, so "abcdefghijkl@bank" (12 characters) becomes
            // "abcd...ijkl@bank", while "abc@bank" is returned unchanged.
            final String[] upiParts = upi.split("@");

            // An input made only of "@" characters splits into no parts and is returned as given.
            if (upiParts.length == 0) {
                return upi;
            }

            String formattedUPI = "";

            if (upiParts[0].length() > 11) {
                int length = upiParts[0].length();
                formattedUPI = formattedUPI + upiParts[0].substring(0, 4) + "..." + upiParts[0].substring(length - 4);
            } else {
                formattedUPI = formattedUPI + upiParts[0];
            }

            // Only the second segment is re-attached, so any text after a second "@" is dropped.
            if (upiParts.length > 1) {
                formattedUPI = formattedUPI + "@" + upiParts[1];
            }

            return formattedUPI;
        }

        @NonNull
        private String getModeTitle(@NonNull PaymentMode mode) {
            switch (mode) {
                case UPI_COLLECT:
                case UPI_INTENT:
                    // Locale.ROOT makes the upper-casing independent of the device language.
                    return itemView.getResources()
                            .getString(R.string.cf_title_upi).toUpperCase(Locale.ROOT);
                case WALLET:
                    return itemView.getResources().getString(R.string.cf_title_wallet);
                case PAY_LATER:
                    return itemView.getResources().getString(R.string.cf_title_pay_later);
                case NET_BANKING:
                    return itemView.getResources().getString(R.string.cf_title_nb);
                // Modes not listed above fall back to the upper-cased UPI title.
                default:
                    return itemView.getResources()
                            .getString(R.string.cf_title_upi).toUpperCase(Locale.ROOT);
            }
        }

        private Drawable getThemedDrawable(@DrawableRes int res) {
            // Loaded without a theme, then tinted with the navigation bar background color; if the
            // resource yields no drawable, null is returned untinted.
            Drawable drawable = ResourcesCompat.getDrawable(itemView.getResources(), res, null);

            final int navigationBackground = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
            if (drawable != null) {
                DrawableCompat.setTintList(drawable, ColorStateList.valueOf(navigationBackground));
            }
            return drawable;
        }

        @DrawableRes
        private int getPlaceHolder(@NonNull PaymentMode mode) {
            switch (mode) {
                case UPI_COLLECT:
                    return R.drawable.cf_ic_upi;
                case WALLET:
                    return R.drawable.cf_ic_wallet;
                case PAY_LATER:
                    return R.drawable.cf_ic_pay_later;
                case NET_BANKING:
                    return R.drawable.cf_ic_bank_placeholder;
                default:
                    return R.drawable.cf_ic_upi;
            }
        }

        @NonNull
        private String maskPhoneNo(@NonNull String phone) {
            // Keeps the first two characters and those at index 7 to 9, so "9876543210" becomes
            // "98XXXXX210"; the phone needs at least 10 characters or substring throws, and
            // characters past the tenth are dropped.
            return phone.substring(0, 2) + "XXXXX" + phone.substring(7, 10);
        }

        public void onDetached() {
            isDetached = true;
        }

        @Override
        public void onSelected() {
            rb.setChecked(true);
        }

        @Override
        public void onClear() {
            rb.setChecked(false);
        }

        private void setVHTheme() {

            final int navigationBackground = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
            final int primaryTextColor = Color.parseColor(cfTheme.getPrimaryTextColor());

            // The radio button takes the navigation bar color when checked and gray when
            // unchecked.
            int[][] statesList = new int[][] {
                    new int[] { android.R.attr.state_checked },
                    new int[] { -android.R.attr.state_checked }
            };

            int[] backgroundColors = new int[] {
                    navigationBackground,
                    Color.GRAY
            };

            // Row texts use one fixed primary color, with no state list, unlike the radio button.
            itemNameText.setTextColor(primaryTextColor);
            itemPhoneText.setTextColor(primaryTextColor);
            itemModeText.setTextColor(primaryTextColor);

            CompoundButtonCompat.setButtonTintList(
                    rb,
                    new ColorStateList(statesList, backgroundColors)
            );
        }
    }

    /**
     * Lets the adapter check or clear any bound row's radio button without knowing its views.
     */
    private interface QuickCheckoutVHCallback {
        void onSelected();
        void onClear();
    }

    /**
     * Receives the chosen payment data when pay is pressed; the dialog dismisses right after the
     * call.
     */
    public interface QuickCheckoutListener {
        void onSelect(PaymentInitiationData paymentInitiationData);
    }
}
