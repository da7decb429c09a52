/*
 * Shows the banks that offer EMI as a list of rows, each of which can expand to a nested list of
 * plans built by EMIDetailsAdapter. Whether a row is open is stored on its EmiPaymentOption. A row
 * click is only forwarded through IEmiBankClick, whose handler flips isEmiPlanViewExpanded and
 * calls notifyItemChanged, and onBindViewHolder then reads the flag to open or close the row. Each
 * holder keeps the plan list its nested adapter shows. Choosing a plan either appends a
 * card-detail row to that list or refreshes that row with the chosen scheme's total.
 */
package com.cashfree.pg.ui.hidden.checkout.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.view.CFNetworkImageView;
import com.cashfree.pg.core.hidden.network.response.models.config.EmiOption;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.core.hidden.network.response.models.config.emi.EmiDetailInfo;
import com.cashfree.pg.core.hidden.network.response.models.config.emi.EmiPaymentOption;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.EMIView;
import com.cashfree.pg.ui.hidden.utils.Animations;
import com.cashfree.pg.ui.hidden.utils.BankImageUrl;
import com.cashfree.pg.ui.hidden.utils.ImageConstants;

import java.util.ArrayList;
import java.util.List;

public class EMISupportedBankAdapter extends RecyclerView.Adapter<EMISupportedBankAdapter.EMISupportedBankViewHolder> {

    private final CFTheme cfTheme;
    private final OrderDetails orderDetails;
    /**
     * Holds the caller's options in a list of its own, but the option objects are shared, so flag
     * changes made by the click handler are seen here on the next bind.
     */
    private final List<EmiPaymentOption> supportedBankEmiPaymentOptions = new ArrayList<>();
    /**
     * Plan list of the most recently expanded bank. Expanding a row replaces it; collapsing a row
     * empties only the list that row's holder shows.
     */
    private List<EmiDetailInfo> supportedBankEmiDetails = new ArrayList<>();
    /**
     * Handed to every nested plan adapter so that pay clicks reach the outer view.
     */
    private EMIView.EMIViewEvents emiViewEvents;
    private EMIView.EMIViewEvents.IEmiBankClick emiBankListener;

    public EMISupportedBankAdapter(
            CFTheme cfTheme,
            OrderDetails orderDetails,
            List<EmiPaymentOption> paymentOptions,
            EMIView.EMIViewEvents emiViewEvents,
            EMIView.EMIViewEvents.IEmiBankClick emiBankListener) {
        this.cfTheme = cfTheme;
        this.orderDetails = orderDetails;
        this.supportedBankEmiPaymentOptions.clear();
        this.supportedBankEmiPaymentOptions.addAll(paymentOptions);
        this.emiViewEvents = emiViewEvents;
        this.emiBankListener = emiBankListener;
    }

    /**
     * Empties the bank list and the last plan list and drops both listeners, after which
     * getItemCount returns 0.
     */
    public void resetState() {
        supportedBankEmiPaymentOptions.clear();
        supportedBankEmiDetails.clear();

        emiViewEvents = null;
        emiBankListener = null;
    }

    @NonNull
    @Override
    public EMISupportedBankViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.cf_dialog_item_emi_bank,
                parent,
                false
        );
        return new EMISupportedBankViewHolder(view, cfTheme);
    }

    @Override
    public void onBindViewHolder(@NonNull final EMISupportedBankViewHolder holder, final int position) {
        // Uses the holder's current adapter position rather than the position argument; the same
        // value is captured by the click listener below.
        final int currPosition = holder.getAdapterPosition();
        final EmiPaymentOption supportedBankEmiPaymentOption = supportedBankEmiPaymentOptions.get(currPosition);
        holder.bindBankInfo(supportedBankEmiPaymentOption);

        if (supportedBankEmiPaymentOption.isEmiPlanViewExpanded()) {
            showSelectedBankEmiView(holder, supportedBankEmiPaymentOption);
        } else {
            hidePreviouslySelectedBankEmiView(holder);
        }

        // The click changes nothing here: the listener toggles the option's flag and asks for this
        // row to be bound again, which takes one of the branches above.
        holder.rlEmiBankInfo.setOnClickListener(v -> emiBankListener.onEmiBankClick(currPosition));
    }

    private void showSelectedBankEmiView(final EMISupportedBankViewHolder holder,
                                         EmiPaymentOption supportedBankEmiPaymentOption) {

        holder.handleEmiDetailViewVisibility(true);

        // Copies the plans on every expand, so the card-detail row added later goes into the copy
        // and not into the option's own list; the copy is both stored here and handed to the
        // holder, so the two refer to the same list.
        supportedBankEmiDetails = new ArrayList<>(supportedBankEmiPaymentOption.getEmiDetailInfo());

        holder.setEmiDetailAdapter(
                supportedBankEmiPaymentOption,
                supportedBankEmiDetails,
                orderDetails.getOrderCurrency(),
                emiViewEvents
        );
    }

    private void hidePreviouslySelectedBankEmiView(final EMISupportedBankViewHolder holder) {
        // The count is taken before clearing so the nested adapter is told how many rows it had;
        // for example, 4 plans shown gives notifyItemRangeChanged(0, 4) on a now empty list.
        int emiPlansCount = holder.emiDetails.size();
        holder.handleEmiDetailViewVisibility(false);

        if (holder.emiDetailRv.getAdapter() != null && holder.emiDetails != null) {
            holder.emiDetails.clear();
            holder.emiDetailRv.getAdapter().notifyItemRangeChanged(0, emiPlansCount);
        }
    }

    @Override
    public int getItemCount() {
        return supportedBankEmiPaymentOptions.size();
    }

    static class EMISupportedBankViewHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout rlEmiBankInfo;
        private final LinearLayoutCompat llEmiDetail;
        private final CFNetworkImageView emiBankImageView;
        private final TextView emiBankNameText;
        private final AppCompatImageView emiDetailArrow;
        private final RecyclerView emiDetailRv;
        private final CFTheme cfTheme;
        private final DividerItemDecoration itemDecoration;
        private final Drawable divider;
        /**
         * The plan list this holder's nested adapter shows, empty until the holder is expanded.
         */
        private List<EmiDetailInfo> emiDetails = new ArrayList<>();

        public EMISupportedBankViewHolder(@NonNull View itemView, CFTheme cfTheme) {
            super(itemView);

            this.cfTheme = cfTheme;
            rlEmiBankInfo = itemView.findViewById(R.id.rl_emi_bank_info);
            llEmiDetail = itemView.findViewById(R.id.ll_emi_detail);
            emiBankImageView = itemView.findViewById(R.id.emi_bank_img);
            emiBankNameText = itemView.findViewById(R.id.tv_emi_bank_name);
            emiDetailArrow = itemView.findViewById(R.id.iv_emi_detail_arrow);
            emiDetailRv = itemView.findViewById(R.id.emi_detail_rv);
            divider = ResourcesCompat.getDrawable(
                    itemView.getContext().getResources(),
                    R.drawable.cf_emi_item_divider,
                    itemView.getContext().getTheme()
            );

            itemDecoration = new DividerItemDecoration(itemView.getContext(),
                    RecyclerView.VERTICAL);
        }

        public void bindBankInfo(EmiPaymentOption emiBankOption) {
            // The lower-cased nick is the key for the logo URL, sized by ImageConstants.
            final String bankImageUrl = BankImageUrl.getUrlFromKey(
                    emiBankOption.getEmiOption().getNick().toLowerCase(),
                    ImageConstants.getImageDimension()
            );

            String bankName = emiBankOption.getEmiOption().getName();
            if (bankName != null) {
                // Strips hyphens, then any space followed by "emi" in any case; for example,
                // "Example Bank EMI" is shown as "Example Bank". When the name is null, the text
                // view keeps whatever it showed before.
                bankName = bankName.replace("-", "");
                bankName = bankName.replaceAll(" [eE][mM][iI]", "");
                emiBankNameText.setText(bankName);
            }
            emiBankImageView.loadUrl(bankImageUrl, R.drawable.cf_ic_bank_placeholder);

            // Clearing the flag on every bind means that the first plan choice after a rebind adds
            // the card-detail row again to the fresh copy of the plans.
            emiBankOption.resetEmiCardDetailViewAddedFlag();
        }

        public void handleEmiDetailViewVisibility(boolean shouldVisible) {
            // The activated state lets a state-list background on the row mark it as open, while
            // the detail block and the arrow follow the same flag.
            itemView.setActivated(shouldVisible);
            llEmiDetail.setVisibility(shouldVisible ? View.VISIBLE : View.GONE);
            Animations.toggleArrow(emiDetailArrow, shouldVisible);
        }

        private void setEmiDetailAdapter(
                EmiPaymentOption emiBankOption,
                List<EmiDetailInfo> emiDetails,
                String currency,
                EMIView.EMIViewEvents emiViewEvents) {
            // Keeps the very list the nested adapter is given, so that collapsing this row can
            // clear it.
            this.emiDetails = emiDetails;
            final EMIDetailsAdapter emiDetailsAdapter = new EMIDetailsAdapter(
                    cfTheme,
                    emiBankOption.getEmiOption(),
                    emiDetails,
                    currency
            );

            emiDetailsAdapter.addEmiSelectedCallback(new EMIView.EMIViewEvents.IEmiSelected() {
                @Override
                public void onEmiPayClick(EMIView.EMIPaymentObject emiPaymentObject) {
                    emiViewEvents.onEmiPayClick(emiPaymentObject);
                }

                @Override
                public void onEmiPlanSelected(EmiOption emiOption, final int schemePosition) {
                    // While the flag is false, the card row is appended after the plans and its
                    // index is notified; with 3 plans the new row sits at index 3.
                    if (!emiBankOption.isEmiCardDetailViewAdded()) {
                        EmiDetailInfo emiCardInfo = emiBankOption.getEmiDetailInfoForCard();
                        emiDetails.add(emiCardInfo);
                        emiDetailsAdapter.notifyItemChanged(emiDetails.size() - 1);
                    } else {
                        // Once the card row exists, only the last row is refreshed, with the
                        // chosen scheme's total passed as a payload so that the nested adapter can
                        // update it without a full rebind.
                        double totalAmount = emiOption.getSchemes().get(schemePosition).getTotalAmount();
                        emiDetailsAdapter.notifyItemChanged(
                                emiDetails.size() - 1, totalAmount);
                    }
                }
            });

            emiDetailRv.setLayoutManager(new LinearLayoutManagerWrapper(itemView.getContext(), RecyclerView.VERTICAL, false));
            // A new nested adapter is built on each expand, so plan state from an earlier expand
            // is not carried over.
            emiDetailRv.setAdapter(emiDetailsAdapter);
            addLineItemDecorator();
        }

        private void addLineItemDecorator() {
            if (itemDecoration != null) {
                // The same decoration object is reused on every expand; removing it first keeps
                // exactly one divider decoration on the nested list.
                emiDetailRv.removeItemDecoration(itemDecoration);
                if (divider != null) {
                    itemDecoration.setDrawable(divider);
                }
                emiDetailRv.addItemDecoration(itemDecoration);
            }
        }
    }
}
