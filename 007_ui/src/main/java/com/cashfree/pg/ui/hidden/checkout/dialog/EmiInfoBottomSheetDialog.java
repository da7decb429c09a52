/*
 * Bottom sheet that lists the EMI banks and lets one bank at a time be opened to show its plans.
 * It wraps each EmiOption in a new EmiPaymentOption, all closed, and hands that list to
 * EMISupportedBankAdapter with itself as the click listener. A click toggles that bank's flag and
 * closes any other open bank, then asks the adapter to rebind the changed rows. On dismiss it
 * tells the events listener first and then clears the adapter, the listener and the list.
 */
package com.cashfree.pg.ui.hidden.checkout.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.utils.AnalyticsUtil;
import com.cashfree.pg.core.hidden.analytics.UserEvents;
import com.cashfree.pg.core.hidden.network.response.models.config.EmiOption;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.core.hidden.network.response.models.config.emi.EmiPaymentOption;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.adapter.EMISupportedBankAdapter;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.EMIView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmiInfoBottomSheetDialog extends BottomSheetDialogFragment implements EMIView.EMIViewEvents.IEmiBankClick {

    public final static String TAG = "EmiInfoBottomSheetDialog";

    private final List<EmiOption> emiOptions;
    private final OrderDetails orderDetails;
    private final CFTheme cfTheme;
    private RecyclerView emiSupportedBanksRV;
    private RelativeLayout rlToolbar;
    private List<EmiPaymentOption> emiPaymentOptions = new ArrayList<>();
    private EMISupportedBankAdapter emiSupportedBankAdapter;
    private EMIView.EMIViewEvents emiViewEvents;

    public EmiInfoBottomSheetDialog(
            @NonNull List<EmiOption> emiOptions,
            OrderDetails orderDetails,
            CFTheme cfTheme,
            EMIView.EMIViewEvents emiViewEvents) {
        this.emiViewEvents = emiViewEvents;
        this.emiOptions = emiOptions;
        this.orderDetails = orderDetails;
        this.cfTheme = cfTheme;
    }

    /**
     * Used by the system alone, to recreate a sheet that was showing when its activity was
     * recreated. That sheet has no banks or theme, so onCreate closes it.
     */
    public EmiInfoBottomSheetDialog() {
        this(new ArrayList<>(), null, null, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null theme is the sign of the empty no-argument construction; setTheme would otherwise
        // dereference it once the view is created.
        if (cfTheme == null) {
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cf_dialog_emi, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view,
                              @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Runs only once the sheet is shown, when the material bottom-sheet container can be found
        // in the dialog.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
            setDialogInExpandedState(bottomSheetDialog);
        });
        return dialog;
    }

    private void setDialogInExpandedState(BottomSheetDialog bottomSheetDialog) {
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(
                R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            if (layoutParams != null) {
                // Full height plus STATE_EXPANDED opens the sheet over the whole screen instead of
                // at its collapsed peek height.
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                bottomSheet.setLayoutParams(layoutParams);
            }
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private void initUI(final View view) {
        setCancelable(true);

        emiSupportedBanksRV = view.findViewById(R.id.emi_supported_bank_rv);
        rlToolbar = view.findViewById(R.id.rl_toolbar);
        setTheme();
        setEmiSupportedBankAdapter();
    }

    private void setTheme() {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
        // one without a leading '#'.
        final int navigationBackground = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        rlToolbar.setBackgroundColor(navigationBackground);
    }

    private void setEmiSupportedBankAdapter() {
        // Rebuilt each time the view is created, so every bank starts closed and adapter positions
        // match the indices in emiOptions.
        emiPaymentOptions = mapEmiOptionToEmiPaymentOption();

        emiSupportedBankAdapter = new EMISupportedBankAdapter(
                cfTheme,
                orderDetails,
                emiPaymentOptions,
                emiViewEvents,
                this
        );
        emiSupportedBanksRV.setAdapter(emiSupportedBankAdapter);
    }

    @Override
    public void onEmiBankClick(final int currentPosition) {
        final EmiPaymentOption emiViewState = emiPaymentOptions.get(currentPosition);
        // dispatch event
        AnalyticsUtil.addEvent(UserEvents.cfevent_payment_method_select, new HashMap<String, String>() {
            {
                put("payment_mode", PaymentMode.EMI_CARD.name());
                put("payment_method", emiViewState.getEmiOption().getName());
            }
        });
        // Example: bank 2 is open and bank 5 is clicked, so 5 becomes open and is rebound, then
        // the loop finds 2 open, closes it and rebinds it. Clicking 2 again instead just closes 2
        // and the loop finds nothing.
        emiViewState.setEmiPlanViewExpanded(!emiViewState.isEmiPlanViewExpanded());
        emiSupportedBankAdapter.notifyItemChanged(currentPosition);
        checkAndCollapseOtherOptions(currentPosition);
    }

    private void checkAndCollapseOtherOptions(final int position) {
        for (int i = 0; i < emiPaymentOptions.size(); i++) {
            EmiPaymentOption emiViewState = emiPaymentOptions.get(i);
            if (emiViewState.isEmiPlanViewExpanded() && i != position) {
                // The condition already requires the flag to be true, so this always sets it to
                // false.
                emiViewState.setEmiPlanViewExpanded(!emiViewState.isEmiPlanViewExpanded());
                emiSupportedBankAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Clears the adapter's own copy as well as this list, because the adapter holds a separate
     * list of the same options.
     */
    public void resetEmiViewCallbacks() {
        if (emiSupportedBankAdapter != null) {
            emiSupportedBankAdapter.resetState();
            emiSupportedBankAdapter = null;
        }
        emiViewEvents = null;

        if (emiPaymentOptions != null) {
            emiPaymentOptions.clear();
            emiPaymentOptions = null;
        }
    }

    @Override
    public void onDismiss(@NonNull final DialogInterface dialog) {
        // The listener is called before the reset, which sets emiViewEvents to null.
        emiViewEvents.onEmiDialogDismiss();
        resetEmiViewCallbacks();
        super.onDismiss(dialog);
    }

    private List<EmiPaymentOption> mapEmiOptionToEmiPaymentOption() {
        List<EmiPaymentOption> emiPaymentOptionsList = new ArrayList<>();
        // One wrapper per option, in the same order.
        for (EmiOption emiOption : emiOptions) {
            emiPaymentOptionsList.add(new EmiPaymentOption(emiOption, false));
        }
        return emiPaymentOptionsList;
    }
}
