/*
 * Shows a collapsible net banking section with up to six banks as tappable cards in a three-column
 * grid, a "show more" link when more banks exist, a save checkbox and a pay button. Tapping a card
 * outlines it, logs a selection event and stores its code, logo URL and name on the pay button's
 * tag. The pay click turns that tag into a PaymentInitiationData for the host. The header toggles
 * the body, and isBodyVisible holds the open state. Each open, and each close done from the
 * header, is reported through NBViewEvents. The constructor builds everything, so the options,
 * order details and theme must be ready when it runs.
 */
package com.cashfree.pg.ui.hidden.checkout.subview.payment;

import android.content.res.ColorStateList;
import android.graphics.Color;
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

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.ui.PaymentInitiationData;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.api.view.CFNetworkImageView;
import com.cashfree.pg.core.hidden.analytics.UserEvents;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.core.hidden.network.response.models.config.PaymentOption;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.subview.ArrowView;
import com.cashfree.pg.ui.hidden.checkout.subview.MaterialButtonHelper;
import com.cashfree.pg.ui.hidden.utils.BankImageUrl;
import com.cashfree.pg.ui.hidden.utils.ImageConstants;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class NetBankingView extends PaymentView {

    /**
     * This is the parent ViewGroup itself, because inflate with a non-null root attaches the
     * layout to that root and returns it, so every findViewById below searches inside it.
     */
    private final View netBankingView;
    private final CFTheme cfTheme;
    private final TextView tvNB;

    /**
     * Holds every bank card added by setUI, at most six, and clearSelections scans it to drop
     * outlines.
     */
    private final @NonNull
    ArrayList<MaterialCardView> cardViews;

    private final RelativeLayout headerLayout;
    private final LinearLayoutCompat bodyLayout;
    private final GridLayout nbAppsGridLayout;
    private final TextView showMore;
    private final MaterialButton btnPay;
    private final ArrowView arrowView;
    private final LinearLayoutCompat llNBImage;
    private final AppCompatImageView ivNBImage;
    private final MaterialCheckBox checkBox;
    /**
     * Follows the save checkbox and is copied into each payment request; it starts true to match
     * the box being set checked.
     */
    private boolean save = true;

    /**
     * The full bank list in the order given; setUI shows its first six, and show more passes a
     * sorted copy of all of them.
     */
    private List<PaymentOption> paymentOptions;
    private NBViewEvents nbViewEvents;
    /**
     * True while the body is shown; close() and the header click branch on it.
     */
    private boolean isBodyVisible = false;
    private OrderDetails orderDetails;

    /**
     * Order matters: views are looked up first, then the button config and theme are applied, the
     * cards are built, and the listeners are attached last. Color.parseColor throws if a theme
     * color string is not a recognised format.
     */
    public NetBankingView(@NonNull ViewGroup v, List<PaymentOption> paymentOptions, OrderDetails orderDetails, CFTheme cfTheme, NBViewEvents nbViewEvents) {
        cardViews = new ArrayList<>();
        netBankingView = LayoutInflater.from(v.getContext()).inflate(R.layout.cf_item_payment_mode_nb, v);
        this.cfTheme = cfTheme;
        this.paymentOptions = paymentOptions;
        this.nbViewEvents = nbViewEvents;
        this.orderDetails = orderDetails;
        tvNB = netBankingView.findViewById(R.id.tv_nb);
        llNBImage = netBankingView.findViewById(R.id.view_nb_ic);
        ivNBImage = netBankingView.findViewById(R.id.iv_nb_ic);
        headerLayout = netBankingView.findViewById(R.id.rl_nb_payment_mode);
        bodyLayout = netBankingView.findViewById(R.id.ll_nb_body);
        nbAppsGridLayout = netBankingView.findViewById(R.id.gl_cf_nb_apps);
        arrowView = new ArrowView(netBankingView.findViewById(R.id.iv_nb_arrow), cfTheme);
        showMore = netBankingView.findViewById(R.id.tv_show_more_nb);
        btnPay = netBankingView.findViewById(R.id.btn_nb);
        checkBox = netBankingView.findViewById(R.id.cb_nb_save);

        MaterialButtonHelper.setButtonConfig(btnPay, orderDetails, cfTheme);
        setTheme();
        setUI();
        setListeners();
    }

    private void setListeners() {
        headerLayout.setOnClickListener(onHeaderClickListener);
        showMore.setOnClickListener(onShowMoreClickListener);
        btnPay.setOnClickListener(onPayClickListener);
        // The listener goes on before setChecked(true) so that save and the box agree from the
        // start.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> save = isChecked);
        checkBox.setChecked(true);
    }

    @Override
    public void close() {
        // Only an open section is reset and collapsed; unlike the header toggle, this path fires
        // no onClose.
        if (isBodyVisible) {
            resetAllViews();
            hideCard();
        }
    }

    private final View.OnClickListener onHeaderClickListener = v -> {
        // Selections are cleared on both opening and closing, so the section never reopens with a
        // card outlined or the pay button enabled.
        resetAllViews();
        if (isBodyVisible) {
            hideCard();
            nbViewEvents.onClose(PaymentMode.NET_BANKING);
        } else {
            showCard();
        }
    };

    private final View.OnClickListener onShowMoreClickListener = v -> {
        // Sorts a copy so paymentOptions keeps its order, which decides the six cards shown
        // inline. compareTo is case-sensitive, so "axis" and "HDFC" sort as "HDFC", "axis".
        List<PaymentOption> paymentOptionsSorted = new ArrayList<>(paymentOptions);
        Collections.sort(paymentOptionsSorted, (val1, val2) -> val1.getSanitizedName().compareTo(val2.getSanitizedName()));
        nbViewEvents.onShowMoreNBClick(paymentOptionsSorted, orderDetails);
    };

    private final View.OnClickListener onPayClickListener = v -> {
        // Holds the NBPayObject from the last card tap; the button is enabled only by a card tap,
        // which sets this tag first.
        NBPayObject nbPayObject = (NBPayObject) v.getTag();

        PaymentInitiationData paymentInitiationData = new PaymentInitiationData(PaymentMode.NET_BANKING);
        paymentInitiationData.setCode(nbPayObject.code);
        paymentInitiationData.setImageURL(nbPayObject.url);
        paymentInitiationData.setName(nbPayObject.name);
        paymentInitiationData.setSaveMethod(save);
        nbViewEvents.onNBPayClick(paymentInitiationData);
    };

    private void resetAllViews() {
        // Passing -1 removes the outline of every card whose code is not -1 and disables pay; the
        // button's tag stays until the next card tap replaces it.
        clearSelections(-1);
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

    @Override
    public void open() {
        showCard();
    }

    /**
     * Always reports onOpen, whether reached from the header or from open().
     */
    private void showCard() {
        bodyLayout.setVisibility(View.VISIBLE);
        isBodyVisible = true;
        arrowView.open();
        nbViewEvents.onOpen(PaymentMode.NET_BANKING);
    }
    
    private void setTheme() {

        int navigationBackground = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        int colorOnBackground = Color.parseColor(cfTheme.getPrimaryTextColor());
        int unselected = Color.GRAY;

        int[] navigationColors = {navigationBackground, unselected};
        // Gives the checkbox the navigation color when enabled and gray when disabled.
        int[][] states = {{android.R.attr.state_enabled}, {-android.R.attr.state_enabled}};

        ViewCompat.setBackgroundTintList(llNBImage, ColorStateList.valueOf(navigationBackground));
        ImageViewCompat.setImageTintList(ivNBImage, ColorStateList.valueOf(navigationBackground));
        showMore.setTextColor(navigationBackground);
        tvNB.setTextColor(colorOnBackground);
        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, navigationColors));
    }


    private void setCardSelection(MaterialCardView cardView) {
        // Selection is shown only through the stroke color; removeCardSelection sets it to
        // transparent.
        cardView.setStrokeColor(Color.parseColor(cfTheme.getNavigationBarBackgroundColor()));
    }

    private void removeCardSelection(MaterialCardView cardView) {
        cardView.setStrokeColor(ContextCompat.getColor(cardView.getContext(), android.R.color.transparent));
    }

    private void setUI() {
        // A 3x2 grid holds exactly the six cards allowed below.
        nbAppsGridLayout.setColumnCount(3);
        nbAppsGridLayout.setRowCount(2);
        // Stays disabled until a card is tapped.
        btnPay.setEnabled(false);
        cardViews.clear();
        // Takes the first six options: 8 options give 6 cards with show more visible, 4 give 4
        // cards with it hidden, and an empty list adds no cards.
        List<PaymentOption> options = paymentOptions.subList(0, Math.min(paymentOptions.size(), 6));

        LayoutInflater inflaterService = LayoutInflater.from(netBankingView.getContext());
        for (PaymentOption nb : options) {

            // Inflated without a parent, so the XML root's layout params are not applied; the
            // GridLayout params set below stand in their place.
            View layoutView = inflaterService.inflate(R.layout.cf_item_nb_option, null);
            MaterialCardView cv = layoutView.findViewById(R.id.cv_app);
            String url = BankImageUrl.getUrlFromKey(nb.getNick(), ImageConstants.getImageDimension());
            TextView textView = layoutView.findViewById(R.id.tv_name);
            CFNetworkImageView iv = layoutView.findViewById(R.id.iv_cf_nb_app);
            String name = nb.getSanitizedName();

            // Bundles what the pay click needs and is kept on the card tag, so clearSelections can
            // read the card's code.
            NBPayObject nbPayObject = new NBPayObject(nb.getCode(), url, name);
            cv.setTag(nbPayObject);
            cv.setOnClickListener(v -> {
                // Passing this card's code strips the outline from every other card, then this
                // card is outlined; the button then takes this card's data and is enabled.
                clearSelections(nbPayObject.code);
                setCardSelection(cv);
                // Logs the selection with the mode name and the option's display text.
                AnalyticsUtil.addEvent(UserEvents.cfevent_payment_method_select, new HashMap<String, String>() {{
                    put("payment_mode", PaymentMode.NET_BANKING.name());
                    put("payment_method", nb.getDisplay());
                }});
                btnPay.setTag(nbPayObject);
                btnPay.setEnabled(true);
            });
            textView.setText(name);

            cardViews.add(cv);

            GridLayout.LayoutParams param = new GridLayout.LayoutParams();
            param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The margin is in pixels, and weight 1 on the column spec splits each row's width
            // equally among the three columns.
            param.topMargin = 8;
            param.setGravity(Gravity.CENTER);
            param.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f);
            layoutView.setLayoutParams(param);
            nbAppsGridLayout.addView(layoutView);
            iv.loadUrl(url,R.drawable.cf_ic_bank_placeholder);
        }

        if (paymentOptions.size() > 6) {
            showMore.setVisibility(View.VISIBLE);
        } else {
            showMore.setVisibility(View.GONE);
        }
    }

    private void clearSelections(int code) {
        for (MaterialCardView cv : cardViews) {
            // A card whose code equals the argument keeps its outline; the caller outlines that
            // card itself.
            if (code != ((NBPayObject) cv.getTag()).code) {
                removeCardSelection(cv);
            }
        }
        // Only the -1 reset disables pay; a card tap leaves it enabled.
        if (code == -1) {
            btnPay.setEnabled(false);
        }
    }

    /**
     * Immutable holder of one bank's code, logo URL and display name, passed from the card tag to
     * the pay button tag.
     */
    public static class NBPayObject {

        private final int code;
        private final String url;
        private final String name;

        public NBPayObject(int code, String url, String name) {
            this.code = code;
            this.url = url;
            this.name = name;
        }

        public int getCode() {
            return code;
        }

        public String getUrl() {
            return url;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Adds two host callbacks to open and close: one for show more, which gets the sorted full
     * list, and one for pay, which gets the built request.
     */
    public interface NBViewEvents extends PaymentViewEvents {

        public void onShowMoreNBClick(List<PaymentOption> paymentOptions, OrderDetails orderDetails);

        public void onNBPayClick(PaymentInitiationData paymentInitiationData);
    }
}
