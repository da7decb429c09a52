/*
 * Renders the EMI entry in the checkout payment list as a themed header that never expands.
 * Tapping it passes the stored EMI options and order details to EMIViewEvents, so the plan choice
 * is made elsewhere. Its open() and close() do nothing and isOpen() always returns false. Also
 * defines the callbacks for picking a bank and a plan, and EMIPaymentObject, which carries card
 * details, bank name and tenure to the pay callback.
 */
package com.cashfree.pg.ui.hidden.checkout.subview.payment;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.hidden.network.response.models.config.EmiOption;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.subview.ArrowView;

import java.util.List;

public class EMIView extends PaymentView {
    private final CFTheme cfTheme;
    private final EMIViewEvents emiViewEvents;
    private final OrderDetails orderDetails;
    private final List<EmiOption> emiOptions;

    // view items
    private final TextView tvEMI;
    private final LinearLayoutCompat llEMIImage;
    private final AppCompatImageView ivEMIImage;
    private final ArrowView arrowView;
    private final RelativeLayout headerLayout;

    /**
     * Inflating with a non-null parent attaches the layout and returns the parent, so the ids
     * below must be unique within it; the options list is kept as passed and handed on unchanged
     * on each tap.
     */
    public EMIView(@NonNull ViewGroup parent, OrderDetails orderDetails, List<EmiOption> emiOptions, CFTheme cfTheme, EMIViewEvents emiViewEvents) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cf_item_payment_mode_emi, parent);
        this.cfTheme = cfTheme;
        this.emiViewEvents = emiViewEvents;
        this.orderDetails = orderDetails;
        this.emiOptions = emiOptions;

        tvEMI = view.findViewById(R.id.tv_emi);
        llEMIImage = view.findViewById(R.id.view_emi_ic);
        ivEMIImage = view.findViewById(R.id.iv_emi_ic);
        arrowView = new ArrowView(view.findViewById(R.id.iv_emi_arrow), cfTheme);
        headerLayout = view.findViewById(R.id.rl_emi_payment_mode);

        // setUI() applies the theme colors and then wires the header tap; nothing else in this
        // class touches the views afterwards.
        setUI();
    }

    /**
     * Nothing to collapse, because the EMI details are delegated through onEmiOptionClicked
     * instead of being shown inline.
     */
    @Override
    public void close() {

    }

    @Override
    public void open() {
    }

    private void setUI() {
        setTheme();
        setListeners();
    }

    private void setListeners() {
        // Every header tap sends the same stored options and order details; the view keeps no open
        // state to toggle.
        headerLayout.setOnClickListener(v -> openEMIDetailsView());
    }

    private void openEMIDetailsView() {
        emiViewEvents.onEmiOptionClicked(emiOptions, orderDetails);
    }

    @Override
    public boolean isOpen() {
        // Always false, so a checkout screen that closes open sections never treats this entry as
        // expanded.
        return false;
    }

    private void setTheme() {
        // Color.parseColor throws IllegalArgumentException on an unparsable theme string, so the
        // constructor fails on bad colors.
        @ColorInt int navbarBgColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        @ColorInt int navbarTextColor = Color.parseColor(cfTheme.getPrimaryTextColor());

        ViewCompat.setBackgroundTintList(llEMIImage, ColorStateList.valueOf(navbarBgColor));

        ImageViewCompat.setImageTintList(ivEMIImage, ColorStateList.valueOf(navbarBgColor));

        tvEMI.setTextColor(navbarTextColor);
    }

    /**
     * onEmiOptionClicked is the only method of this interface that this class calls itself.
     */
    public interface EMIViewEvents {
        void onEmiOptionClicked(List<EmiOption> emiOptions, OrderDetails orderDetails);

        void onEmiDialogDismiss();

        void onEmiPayClick(EMIPaymentObject emiPaymentObject);


        /**
         * Callback for choosing a plan, given the option and the index of the chosen month count,
         * and for paying with the filled payment object.
         */
        interface IEmiSelected {
            void onEmiPlanSelected(EmiOption emiOption, int monthsPosition);

            void onEmiPayClick(EMIPaymentObject emiPaymentObject);
        }

        /**
         * Reports the position of the tapped bank in a list.
         */
        interface IEmiBankClick {
            void onEmiBankClick(int position);
        }

    }

    /**
     * Immutable holder: every field is final and set once in the constructor, and the class
     * exposes only getters.
     */
    public static class EMIPaymentObject {
        private final String cardHolderName;
        private final String cardNumber;
        private final String cardMM;
        private final String cardYY;
        private final String cardCVV;
        private final String bankName;
        private final int emiTenure;

        public EMIPaymentObject(String cardHolderName, String cardNumber, String cardMM, String cardYY,
                                String cardCVV, String bankName, int emiTenure) {
            this.cardHolderName = cardHolderName;
            this.cardNumber = cardNumber;
            this.cardMM = cardMM;
            this.cardYY = cardYY;
            this.cardCVV = cardCVV;
            this.bankName = bankName;
            this.emiTenure = emiTenure;
        }

        public String getCardHolderName() {
            return cardHolderName;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public String getCardMM() {
            return cardMM;
        }

        public String getCardYY() {
            return cardYY;
        }

        public String getCardCVV() {
            return cardCVV;
        }

        public String getBankName() {
            return bankName;
        }

        public int getEmiTenure() {
            return emiTenure;
        }
    }
}
