/*
 * Builds the wallet payment section inside the given parent. The constructor inflates the layout,
 * prefills the customer's phone, applies theme colours, adds one tile per wallet option and then
 * wires the listeners, in that order. The pay button's tag holds the picked PaymentOption, and its
 * enabled state is worked out again by the text watcher, select and clearSelections. A tile tap
 * goes to select and a pay tap goes to pay, which builds PaymentInitiationData and hands it to
 * walletViewEvents. isBodyVisible tracks whether the body is expanded, and open, close and isOpen
 * let the activity drive it.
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
import com.cashfree.pg.ui.hidden.utils.WalletImageUrl;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Collapsible wallet section, built like the pay later one: every wallet in a three-column grid,
 * and pay needs a selected wallet and a phone entry of exactly 10 characters. Quick checkout
 * masks the stored phone by position, so it must be 10 characters long.
 */
public class WalletView extends PaymentView {
    /**
     * Holds the parent v itself, because inflate with a root attaches the layout and returns that
     * root, so every findViewById below searches all of v.
     */
    private final View walletView;
    private final CFTheme cfTheme;
    private final List<PaymentOption> paymentOptions;
    private final ArrowView arrowView;
    private final LinearLayoutCompat llWalletImage;
    private final AppCompatImageView ivWalletImage;
    private final TextView tvWallet;
    private final RelativeLayout headerLayout;
    private final LinearLayoutCompat bodyLayout;
    private final GridLayout walletAppsGridLayout;
    /**
     * Tiles in option order; clearSelections walks this list to reset outlines.
     */
    private final ArrayList<MaterialCardView> cardViews = new ArrayList<>();
    private final MaterialCheckBox checkBox;
    private final MaterialButton btnPay;
    private final TextInputEditText phoneEditText;
    private final TextInputLayout phoneLayout;
    private final WalletViewEvents walletViewEvents;
    private boolean isBodyVisible = false;
    /**
     * Mirrors the save checkbox; it starts true, matching the setChecked(true) done at the end of
     * setListeners.
     */
    private boolean save = true;

    public WalletView(@NonNull ViewGroup v, List<PaymentOption> paymentOptions, OrderDetails orderDetails, Customer customer, CFTheme cfTheme, WalletViewEvents walletViewEvents) {
        walletView = LayoutInflater.from(v.getContext()).inflate(R.layout.cf_item_payment_mode_wallet, v);
        this.cfTheme = cfTheme;
        this.paymentOptions = paymentOptions;
        this.walletViewEvents = walletViewEvents;
        llWalletImage = walletView.findViewById(R.id.view_wallet_ic);
        ivWalletImage = walletView.findViewById(R.id.iv_wallet_ic);
        tvWallet = walletView.findViewById(R.id.tv_wallet);
        headerLayout = walletView.findViewById(R.id.rl_wallet_payment_mode);
        bodyLayout = walletView.findViewById(R.id.ll_wallet_body);
        walletAppsGridLayout = walletView.findViewById(R.id.gl_cf_wallet_apps);
        phoneEditText = walletView.findViewById(R.id.tie_wallet_phone);
        phoneLayout = walletView.findViewById(R.id.til_wallet_phone);
        arrowView = new ArrowView(walletView.findViewById(R.id.iv_wallet_arrow), cfTheme);
        btnPay = walletView.findViewById(R.id.btn_wallet);
        checkBox = walletView.findViewById(R.id.cb_wallet_save);

        // Prefilled before the watcher is attached, as in pay later. customer must be non-null.
        if (!CFTextUtil.isEmpty(customer.getPhone())) {
            phoneEditText.setText(customer.getPhone());
        }

        MaterialButtonHelper.setButtonConfig(btnPay, orderDetails, cfTheme);
        // setTheme and setUI run before setListeners, so pay is already disabled and the grid is
        // filled when the watcher and tile listeners go live.
        setTheme();
        setUI();
        setListeners();
    }

    private void setListeners() {
        headerLayout.setOnClickListener(v -> {
            // Runs on both expand and collapse, so the section never opens with an old outline
            // still shown.
            clearSelections(null);
            if (isBodyVisible) {
                hideCard();
                // Sent only for a collapse by the user; close() hides the body without this
                // callback.
                walletViewEvents.onClose(PaymentMode.WALLET);
            } else {
                showCard();
            }
        });
        // The tag is the PaymentOption of the picked card; pay stays disabled until one is picked.
        btnPay.setOnClickListener(v -> pay((PaymentOption) v.getTag()));
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // At 10 characters a length filter blocks further typing; otherwise it is lifted,
                // so a longer paste gets in and is trimmed in afterTextChanged.
                phoneEditText.setFilters(s.length() == 10
                        ? new InputFilter[]{new InputFilter.LengthFilter(10)} : new InputFilter[0]);
                // Any edit hides an error left over from an earlier pay attempt.
                phoneLayout.setErrorEnabled(false);
                // For example, 9 characters keeps pay disabled, and 10 characters enables it only
                // if a wallet was picked earlier.
                btnPay.setEnabled(s.length() == 10 && btnPay.getTag() != null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // "+91" or "0" before 10 digits is dropped, anything else is cut to 10. setText
                // re-enters the watcher until the text is 10 characters or fewer.
                String text = s.toString();
                // Example: "+9109876543210" has 14 characters, so "+91" is dropped to give
                // "09876543210". That re-enters with 11 characters, the leading "0" is dropped,
                // and "9876543210" stays. "12345678901" is simply cut to its first 10.
                if (text.length() > 10) {
                    phoneEditText.setText(text.startsWith("+91") ? text.substring(3)
                            : text.startsWith("0") ? text.substring(1) : text.substring(0, 10));
                }
            }
        });

        // Attached before setChecked so that the save flag follows the box from the start.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> save = isChecked);
        checkBox.setChecked(true);
    }

    private void pay(PaymentOption paymentOption) {
        // Logged before the phone check, so the event is recorded even when the error path is
        // taken.
        AnalyticsUtil.addEvent(UserEvents.cfevent_payment_method_select, new HashMap<String, String>() {{
            put("payment_mode", PaymentMode.WALLET.name());
            put("payment_method", paymentOption.getDisplay());
        }});

        // The length is not checked again here; pay can only be tapped once the button was enabled
        // at 10 characters.
        if (phoneEditText.getText() != null) {
            // The nick is the wallet provider, and the code matches it again in quick checkout.
            PaymentInitiationData paymentInitiationData = new PaymentInitiationData(PaymentMode.WALLET);
            paymentInitiationData.setId(paymentOption.getNick());
            paymentInitiationData.setName(paymentOption.getDisplay());
            paymentInitiationData.setPhoneNo(phoneEditText.getText().toString());
            paymentInitiationData.setCode(paymentOption.getCode());
            // Uses the same nick lookup as the tile image, so the image passed on matches the tile
            // shown.
            paymentInitiationData.setImageURL(WalletImageUrl.getUrlFromKey(paymentOption.getNick()));
            paymentInitiationData.setSaveMethod(save);
            walletViewEvents.onWalletPayClick(paymentInitiationData);
        } else {
            phoneLayout.setError("Please Enter a valid phone no.");
            phoneLayout.setErrorEnabled(true);
        }
    }

    private void setUI() {
        walletAppsGridLayout.setColumnCount(3);
        // Stays disabled until select runs with a 10-character phone.
        btnPay.setEnabled(false);

        // A wallet tile is the pay later tile: a card with an image and a name.
        LayoutInflater inflaterService = LayoutInflater.from(walletView.getContext());
        for (PaymentOption wallet : paymentOptions) {
            // Inflated with no root, so the layout's own params are dropped and replaced by the
            // GridLayout params below.
            View layoutView = inflaterService.inflate(R.layout.cf_item_paylater_option, null);
            MaterialCardView cv = layoutView.findViewById(R.id.cv_app);
            cv.setTag(wallet);
            cv.setOnClickListener(v -> select(cv));
            CFNetworkImageView iv = layoutView.findViewById(R.id.iv_cf_paylater_app);
            iv.loadUrl(WalletImageUrl.getUrlFromKey(wallet.getNick()), R.drawable.cf_ic_wallet);
            TextView textView = layoutView.findViewById(R.id.tv_name);
            textView.setText(wallet.getDisplay());
            cardViews.add(cv);
            GridLayout.LayoutParams param = new GridLayout.LayoutParams();
            param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // LayoutParams margins are in pixels, not dp.
            param.topMargin = 8;
            param.setGravity(Gravity.CENTER);
            // With an undefined start the grid places tiles one after another and wraps after
            // three. Weight 1 with FILL splits spare width evenly, so 5 wallets give a row of 3
            // and a row of 2 with equal columns.
            param.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f);
            layoutView.setLayoutParams(param);
            walletAppsGridLayout.addView(layoutView);
        }
    }

    private void select(MaterialCardView cv) {
        clearSelections((PaymentOption) cv.getTag());
        // Marks the picked tile with the theme's navigation colour; clearSelections has already
        // reset the others.
        cv.setStrokeColor(Color.parseColor(cfTheme.getNavigationBarBackgroundColor()));
        phoneLayout.setErrorEnabled(false);
        // Set before enabling, so that a later watcher pass also sees a non-null tag.
        btnPay.setTag(cv.getTag());
        // Picking a wallet enables pay only once the phone entry is already 10 characters.
        btnPay.setEnabled(phoneEditText.getText() != null && phoneEditText.getText().length() == 10);
    }

    /**
     * Clears the outline of every card but the one holding paymentOption (compared by
     * reference). null clears all of them and disables pay.
     */
    private void clearSelections(PaymentOption paymentOption) {
        for (MaterialCardView cv : cardViews) {
            // Each tile tag is a non-null option set in setUI, so null matches no tile and every
            // outline is cleared. Skipping the picked tile avoids clearing an outline that select
            // sets again straight away.
            if (cv.getTag() != paymentOption) {
                cv.setStrokeColor(ContextCompat.getColor(cv.getContext(), android.R.color.transparent));
            }
        }
        if (paymentOption == null) {
            btnPay.setEnabled(false);
        }
    }

    private void setTheme() {
        // parseColor throws IllegalArgumentException for a theme string it cannot parse, which
        // would abort the constructor.
        int navigationBackground = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        int colorOnBackground = Color.parseColor(cfTheme.getPrimaryTextColor());
        ViewCompat.setBackgroundTintList(llWalletImage, ColorStateList.valueOf(navigationBackground));
        ImageViewCompat.setImageTintList(ivWalletImage, ColorStateList.valueOf(navigationBackground));
        // ColorStateList takes the first matching state, so the enabled colour must come first; a
        // disabled hint or checkbox shows gray.
        int[][] states = {{android.R.attr.state_enabled}, {-android.R.attr.state_enabled}};
        int[] colors = {navigationBackground, Color.GRAY};
        tvWallet.setTextColor(colorOnBackground);
        phoneLayout.setBoxStrokeColor(navigationBackground);
        phoneLayout.setHintTextColor(new ColorStateList(states, colors));
        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
    }

    private void showCard() {
        bodyLayout.setVisibility(View.VISIBLE);
        isBodyVisible = true;
        arrowView.open();
        // Sent on every call, including open() from the activity.
        walletViewEvents.onOpen(PaymentMode.WALLET);
    }

    private void hideCard() {
        bodyLayout.setVisibility(View.GONE);
        isBodyVisible = false;
        arrowView.close();
    }

    /**
     * Like a header tap but without onClose, for the activity closing this section when
     * another opens.
     */
    @Override
    public void close() {
        // A no-op when already collapsed, so repeated calls from the activity are harmless.
        if (isBodyVisible) {
            clearSelections(null);
            hideCard();
        }
    }

    @Override
    public boolean isOpen() {
        return isBodyVisible;
    }

    @Override
    public void open() {
        // Does not check isBodyVisible, so calling it on an open section sends onOpen again.
        showCard();
    }

    /**
     * Callback carrying the data needed to start a wallet payment.
     */
    public interface WalletViewEvents extends PaymentViewEvents {
        /**
         * Called only when the phone field's text is non-null; the data carries the wallet nick as
         * id, its display name, code, image URL, phone and the save choice.
         */
        void onWalletPayClick(PaymentInitiationData paymentInitiationData);
    }
}
