/*
 * Shows a collapsible pay later section that lists every pay later option as a card in a
 * three-column grid, with a phone field, a save checkbox and a pay button. Tapping a card outlines
 * it and stores its PaymentOption on the pay button's tag. The button is enabled only when an
 * option is picked and the phone text is exactly ten characters, and both the card tap and each
 * edit check this. The pay click logs the choice and hands the phone, option details and save flag
 * to PayLaterViewEvents. The host may call showPhoneIneligible to mark the field, and the next
 * edit clears that mark.
 */
package com.cashfree.pg.ui.hidden.checkout.subview.payment;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.gridlayout.widget.GridLayout;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.ui.PaymentInitiationData;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.api.view.CFNetworkImageView;
import com.cashfree.pg.core.hidden.analytics.UserEvents;
import com.cashfree.pg.core.hidden.network.response.models.config.Customer;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.core.hidden.network.response.models.config.PaymentOption;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.subview.ArrowView;
import com.cashfree.pg.ui.hidden.checkout.subview.MaterialButtonHelper;
import com.cashfree.pg.ui.hidden.utils.PayLaterImageUrl;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PayLaterView extends PaymentView {
    private final View payLaterView;
    private final CFTheme cfTheme;
    private final List<PaymentOption> paymentOptions;
    private final ArrowView arrowView;
    private final LinearLayoutCompat llPayLaterImage;
    private final AppCompatImageView ivPayLaterImage;
    private final TextView tvPayLater;
    private final RelativeLayout headerLayout;
    private final LinearLayoutCompat bodyLayout;
    private final GridLayout paylaterAppsGridLayout;
    /**
     * Holds all cards built by setUI; clearSelections walks them to drop outlines.
     */
    private final ArrayList<MaterialCardView> cardViews;
    private final MaterialCheckBox checkBox;

    private PayLaterViewEvents paylaterViewEvents;
    private boolean isBodyVisible = false;
    /**
     * Its tag holds the selected PaymentOption, or null when nothing is picked.
     */
    private MaterialButton btnPay;
    private TextInputEditText paylaterEdittext;
    private TextInputLayout paylaterLayout;
    /**
     * Follows the save checkbox and is copied into each payment request.
     */
    private boolean save = true;

    /**
     * The customer must be non-null because its phone is read, and Color.parseColor throws on an
     * unrecognised theme color. Views are found first, then the button config, theme, cards and
     * listeners are applied in that order.
     */
    public PayLaterView(@NonNull ViewGroup v, List<PaymentOption> paymentOptions, OrderDetails orderDetails, Customer customer, CFTheme cfTheme, PayLaterViewEvents paylaterViewEvents) {
        cardViews = new ArrayList<>();
        payLaterView = LayoutInflater.from(v.getContext()).inflate(R.layout.cf_item_payment_mode_paylater, v);
        this.cfTheme = cfTheme;
        this.paymentOptions = paymentOptions;
        this.paylaterViewEvents = paylaterViewEvents;
        llPayLaterImage = payLaterView.findViewById(R.id.view_paylater_ic);
        ivPayLaterImage = payLaterView.findViewById(R.id.iv_paylater_ic);
        tvPayLater = payLaterView.findViewById(R.id.tv_paylater);
        headerLayout = payLaterView.findViewById(R.id.rl_paylater_payment_mode);
        bodyLayout = payLaterView.findViewById(R.id.ll_paylater_body);
        paylaterAppsGridLayout = payLaterView.findViewById(R.id.gl_cf_paylater_apps);
        paylaterEdittext = payLaterView.findViewById(R.id.tie_paylater_phone);
        paylaterLayout = payLaterView.findViewById(R.id.til_paylater_phone);
        arrowView = new ArrowView(payLaterView.findViewById(R.id.iv_paylater_arrow), cfTheme);
        btnPay = payLaterView.findViewById(R.id.btn_paylater);
        checkBox = payLaterView.findViewById(R.id.cb_pay_later_save);

        // The prefill runs before setListeners adds the text watcher, so it triggers no
        // sanitizing, no length filter and no pay button update.
        if (!CFTextUtil.isEmpty(customer.getPhone())) {
            paylaterEdittext.setText(customer.getPhone());
        }

        MaterialButtonHelper.setButtonConfig(btnPay, orderDetails, cfTheme);
        setTheme();
        setUI();
        setListeners();
    }


    private void setListeners() {
        headerLayout.setOnClickListener(onHeaderClickListener);
        btnPay.setOnClickListener(onPayClickListener);
        // Keeps the phone field within ten characters and keeps the pay button in step with it.
        paylaterEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // At exactly ten characters a LengthFilter blocks further typing. At any other
                // length the filters are dropped, so a longer paste can arrive and be trimmed in
                // afterTextChanged.
                if (s.length() == 10) {
                    InputFilter[] filterArray = new InputFilter[1];
                    filterArray[0] = new InputFilter.LengthFilter(10);
                    paylaterEdittext.setFilters(filterArray);
                } else {
                    paylaterEdittext.setFilters(new InputFilter[0]);
                }
                // Any edit clears a shown error, including one set by showPhoneIneligible.
                paylaterLayout.setError("");
                paylaterLayout.setErrorEnabled(false);
                // Pay needs both ten characters and a picked option on the tag;
                // paylaterAppClickListener makes the same check when a card is tapped.
                btnPay.setEnabled(s.length() == 10 && btnPay.getTag() != null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText inside the watcher runs it again on the new text. Text of ten characters
                // or fewer returns null and ends the loop, and a result still over ten is trimmed
                // again.
                String sanitizeString = sanitizeInput(s.toString());
                if (sanitizeString != null) {
                    paylaterEdittext.setText(sanitizeString);
                }
            }
        });

        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> save = isChecked);
        checkBox.setChecked(true);
    }


    /**
     * Clears the selection on both open and close; only the close branch fires onClose.
     */
    private final View.OnClickListener onHeaderClickListener = v -> {
        resetAllViews();
        if (isBodyVisible) {
            hideCard();
            paylaterViewEvents.onClose(PaymentMode.PAY_LATER);
        } else
            showCard();
    };

    /**
     * Returns null for text of ten characters or fewer, meaning no change. Longer text drops a
     * leading "+91" ("+911234567890" becomes "1234567890"), or else a leading "0" ("01234567890"
     * becomes "1234567890"), or else keeps the first ten characters ("12345678901" becomes
     * "1234567890").
     */
    private String sanitizeInput(String s) {
        if (s.length() > 10) {
            if (s.startsWith("+91")) {
                return s.substring(3);
            } else if (s.startsWith("0")) {
                return s.substring(1);
            } else {
                return s.substring(0, 10);
            }
        }
        return null;
    }


    private final View.OnClickListener onPayClickListener = v -> {
        // The tag is set by paylaterAppClickListener, and the button is enabled only while it is
        // non-null.
        PaymentOption paymentOption = (PaymentOption) v.getTag();

        // Logs the selection on pay, before the phone is checked, with the mode name and the
        // option's display text.
        AnalyticsUtil.addEvent(UserEvents.cfevent_payment_method_select, new HashMap<String, String>() {{
            put("payment_mode", PaymentMode.PAY_LATER.name());
            put("payment_method", paymentOption.getDisplay());
        }});

        // When the editable is null, no request is sent and the field shows an error instead.
        if (paylaterEdittext.getText() != null) {
            // The phone is sent as typed; the ten-character rule is enforced only through the
            // button's enabled state.
            String phone = paylaterEdittext.getText().toString();
            String url = PayLaterImageUrl.getUrlFromKey(paymentOption.getNick());
            PaymentInitiationData paymentInitiationData = new PaymentInitiationData(PaymentMode.PAY_LATER);
            // The option's nick becomes the request id and also keys the logo URL.
            paymentInitiationData.setId(paymentOption.getNick());
            paymentInitiationData.setName(paymentOption.getSanitizedName());
            paymentInitiationData.setPhoneNo(phone);
            paymentInitiationData.setCode(paymentOption.getCode());
            paymentInitiationData.setImageURL(url);
            paymentInitiationData.setSaveMethod(save);
            paylaterViewEvents.onPayLaterPayClick(paymentInitiationData);
        } else {
            paylaterLayout.setError("Please Enter a valid phone no.");
            paylaterLayout.setErrorEnabled(true);
        }
    };


    @Override
    public void close() {
        // Only an open section is reset and collapsed; this path fires no onClose.
        if (isBodyVisible) {
            resetAllViews();
            hideCard();
        }
    }

    @Override
    public void open() {
        showCard();
    }

    private void setUI() {
        // Only the column count is fixed, and rows grow with the number of options because every
        // option is shown.
        paylaterAppsGridLayout.setColumnCount(3);

        btnPay.setEnabled(false);
        cardViews.clear();

        LayoutInflater inflaterService = LayoutInflater.from(payLaterView.getContext());
        for (PaymentOption paylater : paymentOptions) {
            // Inflated with no parent, so the explicit GridLayout params below set its size and
            // weight.
            View layoutView = inflaterService.inflate(R.layout.cf_item_paylater_option, null);
            MaterialCardView cv = layoutView.findViewById(R.id.cv_app);
            // The PaymentOption itself is the tag, and clearSelections compares tags by reference.
            cv.setTag(paylater);
            cv.setOnClickListener(paylaterAppClickListener);
            CFNetworkImageView iv = layoutView.findViewById(R.id.iv_cf_paylater_app);
            String url = PayLaterImageUrl.getUrlFromKey(paylater.getNick());
            iv.loadUrl(url, R.drawable.cf_ic_pay_later);
            TextView textView = layoutView.findViewById(R.id.tv_name);
            textView.setText(paylater.getSanitizedName());
            cardViews.add(cv);
            GridLayout.LayoutParams param = new GridLayout.LayoutParams();
            param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            param.topMargin = 8;
            param.setGravity(Gravity.CENTER);
            // Weight 1 splits each row's width equally among the three columns; topMargin is in
            // pixels.
            param.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f);
            layoutView.setLayoutParams(param);
            paylaterAppsGridLayout.addView(layoutView);
        }
    }

    private void resetAllViews() {
        // A null argument clears every card outline and the picked option, and disables pay.
        clearSelections(null);
    }

    private void hideCard() {
        bodyLayout.setVisibility(View.GONE);
        isBodyVisible = false;
        arrowView.close();
    }

    @Override
    public boolean isOpen() {
        return isBodyVisible;
    }

    private void setTheme() {
        int navigationBackground = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        int colorOnBackground = Color.parseColor(cfTheme.getPrimaryTextColor());
        int unselected = Color.GRAY;
        ViewCompat.setBackgroundTintList(llPayLaterImage, ColorStateList.valueOf(navigationBackground));
        ImageViewCompat.setImageTintList(ivPayLaterImage, ColorStateList.valueOf(navigationBackground));
        int[][] states = {{android.R.attr.state_enabled}, {-android.R.attr.state_enabled}};
        int[] colors = {navigationBackground, unselected};
        // Uses the navigation color when enabled and gray when disabled, and serves both the hint
        // and the checkbox tints.
        ColorStateList navigationBackgroundColorList = new ColorStateList(states, colors);
        tvPayLater.setTextColor(colorOnBackground);
        paylaterLayout.setBoxStrokeColor(navigationBackground);
        paylaterLayout.setHintTextColor(navigationBackgroundColorList);
        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
    }

    private final View.OnClickListener paylaterAppClickListener = v -> {
        // Clears every other card's outline, outlines this card, hides any error and stores the
        // option; pay is enabled only if ten characters are already typed.
        clearSelections((PaymentOption) v.getTag());
        setCardSelection((MaterialCardView) v);
        paylaterLayout.setErrorEnabled(false);
        btnPay.setTag(v.getTag());
        if (paylaterEdittext.getText() != null) {
            String phone = paylaterEdittext.getText().toString();
            btnPay.setEnabled(phone.length() == 10);
        } else {
            btnPay.setEnabled(false);
        }
    };

    private void setCardSelection(MaterialCardView cardView) {
        cardView.setStrokeColor(Color.parseColor(cfTheme.getNavigationBarBackgroundColor()));
    }

    private void removeCardSelection(MaterialCardView cardView) {
        cardView.setStrokeColor(ContextCompat.getColor(cardView.getContext(), android.R.color.transparent));
    }

    private void clearSelections(PaymentOption paymentOption) {

        for (MaterialCardView cv : cardViews) {
            // Compares by reference, so only the card whose tag is this exact object keeps its
            // outline; null matches no card, so every outline is cleared.
            if (cv.getTag() != paymentOption) {
                removeCardSelection(cv);
            }
        }

        // On the reset path, pay is disabled and the tag dropped, so the text watcher cannot
        // re-enable pay until a card is tapped again.
        if (paymentOption == null) {
            btnPay.setEnabled(false);
            btnPay.setTag(null);
        }
    }

    private void showCard() {
        bodyLayout.setVisibility(View.VISIBLE);
        isBodyVisible = true;
        arrowView.open();
        // Always reports onOpen, whether reached from the header or from open().
        paylaterViewEvents.onOpen(PaymentMode.PAY_LATER);
    }

    /**
     * The host calls this when the phone is rejected, and the next edit clears the error.
     */
    public void showPhoneIneligible() {
        paylaterLayout.setError("Phone number given not eligible for payment method");
        paylaterLayout.setErrorEnabled(true);
    }


    /**
     * Adds the pay callback, which receives the built request.
     */
    public interface PayLaterViewEvents extends PaymentViewEvents {
        public void onPayLaterPayClick(PaymentInitiationData paymentInitiationData);
    }
}
