/*
 * Builds and runs the UPI section of checkout. It inflates its layout into the parent, applies
 * theme colors, and fills a 3x2 grid with app tiles. It can also show a VPA "collect" entry card
 * and a QR tile. User actions go back through UPIViewEvents. The pay button, the Done key, the QR
 * card and every app tile except "More" reach handleUpiAppClick, which adds the shared save flag.
 * The "More" tile goes to onShowMoreUPIClick instead. The header toggles the body through
 * showCard/hideCard, and isBodyVisible is the state that open, close and isOpen read.
 */
package com.cashfree.pg.ui.hidden.checkout.subview.payment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.gridlayout.widget.GridLayout;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.cashfree.pg.base.util.CFTextUtil;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.ui.PaymentInitiationData;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.api.utils.CFUPIApp;
import com.cashfree.pg.core.api.utils.CFUPIUtil;
import com.cashfree.pg.core.api.utils.ThreadUtil;
import com.cashfree.pg.core.hidden.analytics.UserEvents;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.core.hidden.utils.ValidationUtil;
import com.cashfree.pg.image_caching.ImageCachingService;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.subview.ArrowView;
import com.cashfree.pg.ui.hidden.checkout.subview.MaterialButtonHelper;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UPIView extends PaymentView {

    /**
     * Receives open/close, pay and show-more callbacks; supplied by the owner and never replaced.
     */
    private final UPIViewEvents upiViewEvents;
    /**
     * Cards of the app tiles most recently built, so clearSelections can reset their stroke
     * highlight.
     */
    private final ArrayList<MaterialCardView> cardViews = new ArrayList<>();

    private final LinearLayoutCompat upiImageLayout;
    private final LinearLayoutCompat bodyLayout;
    private final LayoutInflater layoutInflater;
    private final View upiLayoutView;
    private final ArrowView upiCollectArrow;
    private final ArrowView arrowView;
    private final GridLayout upiAppsGridLayout;
    private final MaterialCheckBox checkBox;
    private final TextInputEditText upiVpaEdittext;
    private final TextInputLayout upiVpaLayout;
    private final TextView textOr;
    private final TextView tvUPI;
    private final TextView tvQR;
    private final MaterialButton btnPay;
    private final AppCompatImageView upiImage;
    private final AppCompatImageView ivQRView;
    private final MaterialCardView upiCollectCard;
    private final ConstraintLayout upiCollectBody;
    private final ConstraintLayout upiCollectHeader;
    private final AppCompatTextView upiCollectHeaderText;

    private final CFTheme cfTheme;
    /**
     * True while the body is expanded; only showCard and hideCard change it.
     */
    private boolean isBodyVisible = false;
    /**
     * Mirrors the save checkbox and is read at click time when building PaymentInitiationData.
     */
    private boolean save = true;

    private final OrderDetails orderDetails;

    public UPIView(@NonNull ViewGroup parent, OrderDetails orderDetails,
                   boolean isCollectEnabled, boolean isQRModeEnable, CFTheme cfTheme,
                   ArrayList<CFUPIApp> upiAppList, UPIViewEvents upiViewEvents) {
        // inflate with a non-null root attaches the layout and returns the root, so upiLayoutView
        // is the parent itself and all findViewById calls below search inside it.
        upiLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cf_item_payment_mode_upi, parent);
        this.upiViewEvents = upiViewEvents;
        this.orderDetails = orderDetails;
        this.cfTheme = cfTheme;
        layoutInflater = LayoutInflater.from(upiLayoutView.getContext());
        upiVpaEdittext = upiLayoutView.findViewById(R.id.tie_upi_vpa);
        upiImageLayout = upiLayoutView.findViewById(R.id.view_upi_ic);
        upiImage = upiLayoutView.findViewById(R.id.iv_upi_ic);

        upiCollectCard = upiLayoutView.findViewById(R.id.upi_collect_card);
        upiCollectHeader = upiLayoutView.findViewById(R.id.collect_upi_header);
        upiCollectHeaderText = upiLayoutView.findViewById(R.id.collect_upi_header_text);
        upiCollectArrow = new ArrowView(upiLayoutView.findViewById(R.id.iv_upi_arrow_collect), cfTheme);
        upiCollectBody = upiLayoutView.findViewById(R.id.collect_upi_body);

        upiVpaLayout = upiLayoutView.findViewById(R.id.til_upi_vpa);
        RelativeLayout headerLayout = upiLayoutView.findViewById(R.id.rl_upi_payment_mode);
        bodyLayout = upiLayoutView.findViewById(R.id.ll_upi_body);
        upiAppsGridLayout = upiLayoutView.findViewById(R.id.gl_cf_upi_apps);
        arrowView = new ArrowView(upiLayoutView.findViewById(R.id.iv_upi_arrow), cfTheme);

        textOr = upiLayoutView.findViewById(R.id.tv_or);
        tvUPI = upiLayoutView.findViewById(R.id.tv_upi);
        btnPay = upiLayoutView.findViewById(R.id.btn_upi);
        ivQRView = upiLayoutView.findViewById(R.id.iv_qr);
        tvQR = upiLayoutView.findViewById(R.id.tv_qr);

        // The "or" divider only makes sense when both the collect card and at least one app tile
        // are visible.
        if (isCollectEnabled) {
            upiCollectCard.setVisibility(View.VISIBLE);
            if (!upiAppList.isEmpty()) {
                textOr.setVisibility(View.VISIBLE);
            }
        }
        checkBox = upiLayoutView.findViewById(R.id.cb_upi_save);

        MaterialButtonHelper.setButtonConfig(btnPay, orderDetails, cfTheme);

        setTheme();

        // Autofill hints exist only from API 26, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            upiVpaEdittext.setAutofillHints("upiVirtualPaymentAddress");
        }

        upiVpaEdittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke clears any previous error and re-tags the pay button with a fresh
                // UPI_COLLECT payment holding the current text. Pay stays enabled only while that
                // text is non-empty and passes ValidationUtil.
                String value = s.toString();
                upiVpaLayout.setError("");
                upiVpaLayout.setErrorEnabled(false);
                btnPay.setTag(new UPIPayment(PaymentMode.UPI_COLLECT, value, null, "UPI"));
                btnPay.setEnabled(!CFTextUtil.isEmpty(value) && ValidationUtil.isUpiVpaValid(value));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The keyboard Done action runs the same validation as the pay button, then calls the
        // shared pay listener with btnPay, whose tag the text watcher has already set. Returning
        // true consumes the action; other actions fall through.
        upiVpaEdittext.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                String value = upiVpaEdittext.getText().toString();
                if (CFTextUtil.isEmpty(value) || !ValidationUtil.isUpiVpaValid(value)) {
                    showUPIError();
                } else {
                    onPayClickListener.onClick(btnPay);
                }
                return true;
            }
            return false;
        });
        // The tag "vpa" is the same sentinel that clearSelections uses to tell the VPA field apart
        // from app ids.
        upiVpaEdittext.setTag("vpa");
        bodyLayout.setVisibility(View.GONE);
        // Three columns by two rows matches the six-tile cap applied in onUPIAppsFetched.
        upiAppsGridLayout.setColumnCount(3);
        upiAppsGridLayout.setRowCount(2);
        MaterialCardView mcvQRView = upiLayoutView.findViewById(R.id.mcv_qr);
        // The QR card is shown only when QR mode is on and the layout contains it. Its tag has
        // only the mode set, so the pay listener skips VPA validation for it.
        if (isQRModeEnable && mcvQRView != null) {
            mcvQRView.setVisibility(View.VISIBLE);
            mcvQRView.setTag(new UPIPayment(PaymentMode.QR_CODE, null, null, null));
            mcvQRView.setOnClickListener(onPayClickListener);
        }
        // The listener is registered before setChecked(true) so the save field is set through it
        // from the start.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> save = isChecked);
        checkBox.setChecked(true);
        btnPay.setOnClickListener(onPayClickListener);
        // Every header tap first clears tile highlights, empties the VPA field and collapses the
        // collect body, then toggles the section. Only the closing path reports onClose here.
        View.OnClickListener onHeaderClickListener = v -> {
            resetAllViews();
            if (isBodyVisible) {
                hideCard();
                upiViewEvents.onClose(PaymentMode.UPI_INTENT);
            } else {
                showCard();
            }
        };
        headerLayout.setOnClickListener(onHeaderClickListener);
        // Losing focus hides the soft keyboard, and gaining focus clears tile highlights while
        // keeping the typed text. In either case an empty field forces the pay button off.
        View.OnFocusChangeListener vpaFocusChangeListener = (v, hasFocus) -> {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            } else {
                clearSelections("vpa");
            }

            if (CFTextUtil.isEmpty(upiVpaEdittext.getText().toString())) {
                btnPay.setEnabled(false);
            }
        };
        upiVpaEdittext.setOnFocusChangeListener(vpaFocusChangeListener);
        // Tiles are built last, after the grid size and theme are in place.
        onUPIAppsFetched(upiAppList);
        handleUpiCollectClick();
    }

    /**
     * Toggles the collect body under its own header. The AutoTransition animation runs only when
     * expanding; collapsing is immediate.
     */
    private void handleUpiCollectClick() {
        upiCollectHeader.setOnClickListener(v -> {
            if (upiCollectBody.getVisibility() == View.VISIBLE) {
                upiCollectBody.setVisibility(View.GONE);
                upiCollectArrow.close();
            } else {
                TransitionManager.beginDelayedTransition(upiCollectCard, new AutoTransition());
                upiCollectBody.setVisibility(View.VISIBLE);
                upiCollectArrow.open();
            }

        });
    }

    /**
     * Shared by the Done key, the pay listener and setUpiIdInvalid so the message and error state
     * are always set together.
     */
    private void showUPIError() {
        upiVpaLayout.setError("Please enter a valid upi id.");
        upiVpaLayout.setErrorEnabled(true);
    }

    /**
     * Color.parseColor throws IllegalArgumentException if a theme string is not a valid color, so
     * malformed theme values fail here during construction.
     */
    private void setTheme() {

        int navigationBackground = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        int colorOnBackground = Color.parseColor(cfTheme.getPrimaryTextColor());

        ViewCompat.setBackgroundTintList(upiImageLayout, ColorStateList.valueOf(navigationBackground));
        upiImage.setSupportImageTintList(ColorStateList.valueOf(navigationBackground));

        // sets colored underline for the vpa edittext
        final int[][] states = {
                new int[]{
                        android.R.attr.state_enabled
                },
                new int[]{
                        -android.R.attr.state_enabled
                }
        };

        // ColorStateList uses the first state spec that matches, so enabled views get the
        // navigation color and disabled ones get gray.
        final int[] colors = new int[]{
                navigationBackground,
                Color.GRAY,
        };

        // For QR label text, the enabled state uses the primary text color and the disabled state
        // uses white.
        final int[] qrLabelColors = new int[]{
                colorOnBackground,
                Color.WHITE,
        };
        ColorStateList colorStateList = new ColorStateList(states, qrLabelColors);
        upiVpaLayout.setBoxStrokeColor(navigationBackground);
        upiVpaLayout.setHintTextColor(new ColorStateList(states, colors));

        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));

        tvUPI.setTextColor(colorOnBackground);
        if (ivQRView != null) {
            ImageViewCompat.setImageTintList(ivQRView, ColorStateList.valueOf(navigationBackground));
        }
        if (tvQR != null) {
            tvQR.setTextColor(colorStateList);
        }
        upiCollectHeaderText.setTextColor(colorOnBackground);
        textOr.setTextColor(colorOnBackground);
    }


    /**
     * Orders apps by priority, then renders at most six tiles. Example: with 8 apps a "More" entry
     * is inserted at index 5, giving 9 entries, so the grid shows five apps plus More. With
     * exactly 6 apps no More entry is added and all six show.
     */
    public void onUPIAppsFetched(ArrayList<CFUPIApp> upiApps) {

        ArrayList<CFUPIApp> upiAppList = mapBasedOnPriority(upiApps);

        if (!upiAppList.isEmpty() && upiAppList.size() > 6) {
            Context context = upiLayoutView.getContext();
            // Without a context the More entry is not added and only the first six apps are shown.
            if (context != null) {
                Drawable showMore = ResourcesCompat.getDrawable(context.getResources(), R.drawable.show_more, context.getTheme());
                String icon;
                try {
                    icon = new String(CFUPIUtil.encodeIcon(showMore));
                } catch (Exception e) {
                    // If the drawable cannot be encoded, the More tile is still added, with an
                    // empty icon string.
                    icon = "";
                }
                upiAppList.add(5, new CFUPIApp("More", icon, "More"));
            }
        }

        // Views are built on the UI thread. cardViews is reset first so it tracks only the tiles
        // from this call.
        ThreadUtil.runOnUIThread(() -> {
            cardViews.clear();
            for (CFUPIApp app : upiAppList.subList(0, Math.min(upiAppList.size(), 6))) {
                View view = layoutInflater.inflate(R.layout.cf_item_upi_option, (ViewGroup) upiLayoutView, false);

                MaterialCardView cv = view.findViewById(R.id.cv_app);
                cv.setTag(app.getAppId());
                cv.setOnClickListener(v -> {
                    // Logs a selection event with the intent mode and the tapped app id before
                    // acting on it.
                    AnalyticsUtil.addEvent(UserEvents.cfevent_payment_method_select, new HashMap<String, String>() {{
                        put("payment_mode", PaymentMode.UPI_INTENT.name());
                        put("payment_method", app.getAppId());
                    }});
                    // "More" is recognised by its app id. Removing index 5 from a copy hands the
                    // listener the full ordered app list without the placeholder, e.g. the
                    // original 8 apps.
                    if (app.getAppId().contentEquals("More")) {
                        ArrayList<CFUPIApp> moreList = new ArrayList<>(upiAppList);
                        moreList.remove(5);
                        upiViewEvents.onShowMoreUPIClick(moreList, orderDetails);
                    } else {
                        UPIPayment payment = new UPIPayment(PaymentMode.UPI_INTENT, app.getAppId(), app.getBase64Icon(), app.getDisplayName());
                        handleUpiAppClick(payment);
                    }
                });

                ImageView iv = view.findViewById(R.id.iv_cf_upi_app);
                // The icon is cached under "upi:/" plus the app id and shown only if the bytes
                // decode to a bitmap; otherwise the tile keeps its layout default image.
                byte[] imageBytes = Base64.decode(app.getBase64Icon(), Base64.NO_WRAP);
                Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                if (decodedImage != null) {
                    ImageCachingService.getInstance().putImage("upi:/" + app.getAppId(), imageBytes);
                    iv.setImageBitmap(decodedImage);
                }
                TextView textView = view.findViewById(R.id.tv_name);
                textView.setText(app.getDisplayName());
                cardViews.add(cv);
                // Every tile gets column weight 1 with FILL, so the three columns share the grid
                // width equally.
                GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                param.height = GridLayout.LayoutParams.WRAP_CONTENT;
                param.width = GridLayout.LayoutParams.WRAP_CONTENT;
                param.topMargin = 8;
                param.setGravity(Gravity.CENTER);
                param.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f);
                view.setLayoutParams(param);
                upiAppsGridLayout.addView(view);
            }
        });
    }

    /**
     * Returns apps in the order of the cf_upi_priority_apps resource first, then the rest.
     * Example: apps [A, B, C] with priority [C, A] give [C, A, B]. Apps sharing an id collapse to
     * the last one seen. Non-priority apps follow HashMap iteration order, which is unspecified.
     */
    private ArrayList<CFUPIApp> mapBasedOnPriority(ArrayList<CFUPIApp> upiAppList) {
        List<String> priorityList = Arrays.asList(upiLayoutView.getResources().getStringArray(R.array.cf_upi_priority_apps));
        HashMap<String, CFUPIApp> map = new HashMap<>();

        for (int i = 0; i < upiAppList.size(); i++) {
            CFUPIApp app = upiAppList.get(i);
            map.put(app.getAppId(), app);
        }

        ArrayList<CFUPIApp> priorityApps = new ArrayList<>();

        for (int i = 0; i < priorityList.size(); i++) {
            String key = priorityList.get(i);
            if (map.containsKey(key)) {
                priorityApps.add(map.get(key));
                map.remove(key);
            }
        }

        for (Map.Entry<String, CFUPIApp> entry : map.entrySet()) {
            priorityApps.add(entry.getValue());
        }

        return priorityApps;
    }

    /**
     * Converts a UPIPayment into PaymentInitiationData, taking save from the checkbox as it is
     * when clicked, and hands it to the owner.
     */
    private void handleUpiAppClick(UPIPayment upiPayment) {
        PaymentInitiationData paymentInitiationData = new PaymentInitiationData(upiPayment.paymentMode);
        paymentInitiationData.setId(upiPayment.id);
        paymentInitiationData.setImageRawData(upiPayment.data);
        paymentInitiationData.setName(upiPayment.name);
        paymentInitiationData.setSaveMethod(save);
        upiViewEvents.onUPIPayClick(paymentInitiationData);
    }

    /**
     * Does not notify listeners; callers that need onClose send it themselves.
     */
    private void hideCard() {
        isBodyVisible = false;
        bodyLayout.setVisibility(View.GONE);
        arrowView.close();
    }

    /**
     * Always reports onOpen, even if the body was already visible.
     */
    private void showCard() {
        isBodyVisible = true;
        bodyLayout.setVisibility(View.VISIBLE);
        upiViewEvents.onOpen(PaymentMode.UPI_INTENT);
        arrowView.open();
    }

    /**
     * Removes the highlight stroke from every tile whose app id differs from selectedItem. Passing
     * anything other than "vpa" also empties and unfocuses the VPA field, so "" resets everything.
     */
    private void clearSelections(String selectedItem) {
        for (MaterialCardView card : cardViews) {
            String appId = (String) card.getTag();
            if (!appId.equals(selectedItem)) {
                card.setStrokeColor(ContextCompat.getColor(card.getContext(), android.R.color.transparent));
            }
        }
        if (!"vpa".equals(selectedItem)) {
            upiVpaEdittext.setText("");
            upiVpaEdittext.clearFocus();
        }
    }

    /**
     * Does nothing when already closed; it collapses and resets the body but sends no onClose
     * event.
     */
    @Override
    public void close() {
        if (isBodyVisible) {
            resetAllViews();
            hideCard();
        }
    }

    @Override
    public boolean isOpen() {
        return isBodyVisible;
    }

    /**
     * Delegates straight to showCard with no check of the current state.
     */
    @Override
    public void open() {
        showCard();
    }

    /**
     * Shared by the pay button and the QR card, it reads the UPIPayment from the clicked view's
     * tag. Field initializers run before the constructor body, so this listener already exists
     * when the constructor attaches it. Only UPI_COLLECT payments are validated before paying.
     */
    private final View.OnClickListener onPayClickListener = v -> {
        UPIPayment upiPayment = (UPIPayment) v.getTag();
        if (upiPayment.paymentMode == PaymentMode.UPI_COLLECT) {
            if (CFTextUtil.isEmpty(upiPayment.id) || !ValidationUtil.isUpiVpaValid(upiPayment.id)) {
                showUPIError();
            } else {
                handleUpiAppClick(upiPayment);
            }
        } else {
            handleUpiAppClick(upiPayment);
        }
    };

    /**
     * Used before header toggles and on close so a reopened section starts with no highlight, an
     * empty VPA field and the collect body collapsed.
     */
    private void resetAllViews() {
        clearSelections("");
        upiCollectBody.setVisibility(View.GONE);
    }

    /**
     * Lets the owner show the same VPA error message that local validation shows.
     */
    public void setUpiIdInvalid() {
        showUPIError();
    }

    /**
     * Immutable payment choice carried in view tags and clicks. id is the typed VPA for collect or
     * the app id for intent, data is the base64 icon, and the QR tile sets only the mode.
     */
    public static class UPIPayment {
        private final String id;
        private final String data;
        private final PaymentMode paymentMode;
        private final String name;

        public UPIPayment(PaymentMode paymentMode, String id, String data, String name) {
            this.paymentMode = paymentMode;
            this.id = id;
            this.data = data;
            this.name = name;
        }

        public PaymentMode getPaymentMode() {
            return paymentMode;
        }

        public String getId() {
            return id;
        }

        public String getData() {
            return data;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Adds the show-more and pay callbacks to the base open/close events.
     */
    public interface UPIViewEvents extends PaymentViewEvents {

        /**
         * Receives the full priority-ordered app list without the More placeholder, plus the order
         * details.
         */
        void onShowMoreUPIClick(ArrayList<CFUPIApp> arrayList, OrderDetails orderDetails);

        void onUPIPayClick(PaymentInitiationData paymentInitiationData);
    }
}
