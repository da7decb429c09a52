/*
 * Shows net-banking options in a bottom sheet, lets the user filter them by typing and pick one
 * with a radio button, then hands the chosen bank back as NET_BANKING payment initiation data.
 * onCreate looks up the views, then themes them, fills the adapter with every option and wires the
 * listeners, because those steps read the fields it has just set. Picking a row makes the adapter
 * record the row's nick, check its radio, uncheck the other holders it has bound, and call back
 * into the dialog, which stores the bank on the pay button's tag and enables the button. Pressing
 * pay reads that tag, passes the data to the events listener and dismisses.
 */
package com.cashfree.pg.ui.hidden.checkout.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.ui.PaymentInitiationData;
import com.cashfree.pg.core.api.view.CFNetworkImageView;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.core.hidden.network.response.models.config.PaymentOption;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.subview.MaterialButtonHelper;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.NetBankingView;
import com.cashfree.pg.ui.hidden.utils.BankImageUrl;
import com.cashfree.pg.ui.hidden.utils.ImageConstants;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class NBAppsBottomSheetDialog extends BottomSheetDialog {
    /**
     * Full list given at construction; queryApps always searches this list rather than the
     * adapter's copy, so shortening the query brings earlier matches back.
     */
    private final List<PaymentOption> paymentOptions;
    private MaterialButton btnPay;
    private NBAdapter nbAdapter;
    private final OrderDetails orderDetails;
    private TextInputLayout textBankSearchLayout;
    private TextInputEditText textBankSearchEditText;
    private RecyclerView nbRecyclerView;
    private final CFTheme cfTheme;
    private final NetBankingView.NBViewEvents nbViewEvents;

    public NBAppsBottomSheetDialog(@NonNull Context context,
                                   @NonNull List<PaymentOption> paymentOptions,
                                   OrderDetails orderDetails,
                                   CFTheme cfTheme,
                                   NetBankingView.NBViewEvents nbViewEvents) {
        super(context, R.style.CFBottomSheetDialog);
        this.paymentOptions = paymentOptions;
        this.nbViewEvents = nbViewEvents;
        this.orderDetails = orderDetails;
        this.cfTheme = cfTheme;
    }

    /**
     * Gives the search field's outline the navigation bar colour, and its hint that colour when
     * enabled and gray when disabled; Color.parseColor throws if the theme string cannot be
     * parsed.
     */
    private void setTheme() {
        int navigationBackgroundColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        // ColorStateList returns the colour of the first state set that matches, paired by index
        // with navigationColors, so enabled maps to the theme colour and everything else to gray.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
        };
        int[] navigationColors = new int[]{
                navigationBackgroundColor,
                Color.GRAY
        };
        ColorStateList navigationColorList = new ColorStateList(states, navigationColors);
        textBankSearchLayout.setBoxStrokeColor(navigationBackgroundColor);
        textBankSearchLayout.setHintTextColor(navigationColorList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content must be set before any findViewById below, or each lookup returns null.
        setContentView(R.layout.cf_dialog_nb);
        textBankSearchLayout = findViewById(R.id.til_nb_bank_name);
        textBankSearchEditText = findViewById(R.id.tie_nb_bank_name);
        nbRecyclerView = findViewById(R.id.nb_rv);
        btnPay = findViewById(R.id.btn_pay);
        MaterialButtonHelper.setButtonConfig(btnPay, orderDetails, cfTheme);
        setTheme();
        // setUI creates nbAdapter, which the search watcher added in setListeners dereferences on
        // every edit.
        setUI();
        setListeners();
    }

    private void setListeners() {
        // The tag is set only by the adapter's select callback, and the button is enabled only
        // there, so an enabled button always carries an NBPayObject.
        btnPay.setOnClickListener(v -> {
            NetBankingView.NBPayObject nbPayObject = (NetBankingView.NBPayObject) v.getTag();
            PaymentInitiationData paymentInitiationData = new PaymentInitiationData(PaymentMode.NET_BANKING);
            paymentInitiationData.setName(nbPayObject.getName());
            paymentInitiationData.setCode(nbPayObject.getCode());
            paymentInitiationData.setImageURL(nbPayObject.getUrl());
            // The listener is told before dismissing, so it receives the data while the dialog is
            // still open.
            nbViewEvents.onNBPayClick(paymentInitiationData);
            dismiss();
        });

        textBankSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A new filter can drop the selected row, so the selection is cleared and pay
                // disabled; the old tag stays on the button but cannot be used until a new row is
                // picked and re-enables it.
                nbAdapter.selectedNick = null;
                btnPay.setEnabled(false);
                nbAdapter.setNBApps(queryApps(editable.toString()));
            }
        });

        textBankSearchEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Looks up the Material bottom sheet container inside this dialog and forces it
                // fully expanded whenever the search field gains focus; losing focus leaves the
                // sheet as it is.
                FrameLayout bottomSheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        setOnShowListener(dialog -> {
            // nothing to do
        });
    }

    private void setUI() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Pay starts disabled and stays so until a row is picked.
        btnPay.setEnabled(false);
        nbAdapter = new NBAdapter(cfTheme, (code, url, name) -> {
            btnPay.setTag(new NetBankingView.NBPayObject(code, url, name));
            btnPay.setEnabled(true);
        });
        // The list first shows every option, before any search text exists.
        nbAdapter.setNBApps(paymentOptions);
        nbRecyclerView.setAdapter(nbAdapter);
    }

    /**
     * Keeps, in original order, each option whose display name or nick contains the query, all
     * lowercased with the default locale; for example the query "HDFC" matches display "HDFC Bank"
     * because both become "hdfc".
     */
    private List<PaymentOption> queryApps(String query) {
        List<PaymentOption> result = new ArrayList<>();
        for (PaymentOption paymentOption : this.paymentOptions) {
            if (paymentOption.getDisplay().toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault())) || paymentOption.getNick().toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))) {
                result.add(paymentOption);
            }
        }
        return result;
    }

    /**
     * Holds its own copy of the rows on screen and remembers the selection by nick rather than
     * position, so a row stays checked when it moves within a filtered list.
     */
    private static class NBAdapter extends RecyclerView.Adapter<NBViewHolder> {
        private final List<PaymentOption> paymentOptions = new ArrayList<>();
        /**
         * Every holder bound so far; a set, so rebinding the same holder adds no duplicate, and
         * updateOtherButtons walks it to uncheck all but the clicked one.
         */
        private final HashSet<NBViewHolderCallback> nbViewHolderCallbacks = new HashSet<>();
        private final NBAppSelectListener nbAppSelectListener;
        private String selectedNick;
        private final CFTheme cfTheme;

        public interface NBAppSelectListener {
            void onSelect(int code, String url, String name);
        }

        public NBAdapter(CFTheme cfTheme, NBAppSelectListener nbAppSelectListener) {
            this.cfTheme = cfTheme;
            this.nbAppSelectListener = nbAppSelectListener;
        }

        @SuppressLint("InflateParams")
        @NonNull
        @Override
        public NBViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with a null parent, so the root's layout params from the XML are not
            // applied.
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cf_dialog_item_nb_app, null);
            return new NBViewHolder(itemView, cfTheme);
        }

        @Override
        public void onBindViewHolder(@NonNull NBViewHolder holder, int position) {
            // The logo URL is derived from the bank's nick and the shared image dimension, and the
            // same URL is passed on when the row is picked.
            String url = BankImageUrl.getUrlFromKey(paymentOptions.get(position).getNick(), ImageConstants.getImageDimension());
            holder.onBind(paymentOptions.get(position), url);
            // Holders are recycled, so the radio is reset from selectedNick on every bind;
            // otherwise a reused holder would keep the previous row's check.
            if (selectedNick != null && selectedNick.equals(paymentOptions.get(position).getNick())) {
                holder.onSelected();
            } else {
                holder.onClear();
            }
            holder.relativeLayout.setOnClickListener(v -> {
                selectedNick = paymentOptions.get(position).getNick();
                holder.onSelected();
                // Holders are compared by reference, so only the clicked one keeps its radio
                // checked.
                updateOtherButtons(holder.getCallback());
                // The dialog receives the bank code, logo URL and display name, which become the
                // NBPayObject on the pay button.
                nbAppSelectListener.onSelect(paymentOptions.get(position).getCode(), url, paymentOptions.get(position).getDisplay());
            });
            nbViewHolderCallbacks.add(holder);
        }

        private void updateOtherButtons(NBViewHolderCallback nbSelectedHolderCallback) {
            for (NBViewHolderCallback nbViewHolderCallback : nbViewHolderCallbacks) {
                if (nbViewHolderCallback != nbSelectedHolderCallback) {
                    nbViewHolderCallback.onClear();
                }
            }
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull NBViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
        }

        @Override
        public int getItemCount() {
            return this.paymentOptions.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setNBApps(List<PaymentOption> paymentOptions) {
            // Clearing and then copying keeps the adapter's own list, so later changes to the
            // caller's list do not reach it; notifyDataSetChanged then rebinds every visible row.
            this.paymentOptions.clear();
            this.paymentOptions.addAll(paymentOptions);
            notifyDataSetChanged();
        }
    }

    private static class NBViewHolder extends RecyclerView.ViewHolder implements NBViewHolderCallback {
        private final RelativeLayout relativeLayout;
        private final CFNetworkImageView nbImageView;
        private final TextView nbAppText;
        private final AppCompatRadioButton rbNb;
        private final CFTheme cfTheme;

        public NBViewHolder(@NonNull View itemView, CFTheme cfTheme) {
            super(itemView);
            relativeLayout = itemView.findViewById(R.id.nb_app);
            nbImageView = itemView.findViewById(R.id.app_img);
            nbAppText = itemView.findViewById(R.id.app_name);
            rbNb = itemView.findViewById(R.id.rb_nb);
            this.cfTheme = cfTheme;
            // The theme is applied once per holder at creation, not on each bind.
            setVHTheme();
        }

        public void onBind(PaymentOption paymentOption, String url) {
            nbAppText.setText(paymentOption.getDisplay());
            nbImageView.loadUrl(url, R.drawable.cf_ic_bank_placeholder);
        }

        public void onSelected() {
            rbNb.setChecked(true);
        }

        public void onClear() {
            rbNb.setChecked(false);
        }

        public NBViewHolderCallback getCallback() {
            return this;
        }

        /**
         * The radio takes the navigation bar colour when checked and gray when unchecked; the row
         * text uses the primary text colour.
         */
        private void setVHTheme() {
            int buttonBackgroundColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
            int textColor = Color.parseColor(cfTheme.getPrimaryTextColor());
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked}, // checked
                    new int[]{-android.R.attr.state_checked}, // unchecked
            };
            int[] backgroundColors = new int[]{
                    buttonBackgroundColor,
                    Color.GRAY
            };
            ColorStateList backgroundColorList = new ColorStateList(states, backgroundColors);
            nbAppText.setTextColor(textColor);
            CompoundButtonCompat.setButtonTintList(rbNb, backgroundColorList);
        }
    }

    /**
     * Lets the adapter check and uncheck rows through a narrow interface when walking its set of
     * bound holders.
     */
    interface NBViewHolderCallback {
        void onSelected();

        void onClear();
    }
}
