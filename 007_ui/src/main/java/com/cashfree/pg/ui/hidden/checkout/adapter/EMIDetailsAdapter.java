/*
 * RecyclerView adapter that lists EMI plan rows, each with a radio button, and card-entry rows
 * that collect the card details used to pay for the chosen plan. getItemViewType maps each
 * EmiDetailInfo to an EMIViewType ordinal, and onCreateViewHolder uses that ordinal to pick the
 * layout and holder. A plan click stores the row's position in mCheckedPosition and redraws the
 * old and new rows. A card row bound while a plan is checked then opens its body, shows the plan's
 * total on the pay button and builds an EMIPaymentObject when Pay is clicked. Each card holder
 * checks its own fields on every edit and enables Pay only when all of them pass.
 */
package com.cashfree.pg.ui.hidden.checkout.adapter;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.hidden.network.response.models.config.EmiOption;
import com.cashfree.pg.core.hidden.network.response.models.config.Scheme;
import com.cashfree.pg.core.hidden.network.response.models.config.emi.EMIViewType;
import com.cashfree.pg.core.hidden.network.response.models.config.emi.EmiDetailInfo;
import com.cashfree.pg.core.hidden.network.response.models.config.emi.EmiPlan;
import com.cashfree.pg.core.hidden.network.response.models.config.emi.IEmiInfo;
import com.cashfree.pg.core.hidden.utils.CardType;
import com.cashfree.pg.core.hidden.utils.CardUtil;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.subview.MaterialButtonHelper;
import com.cashfree.pg.ui.hidden.checkout.subview.payment.EMIView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

public class EMIDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives plan picks and pay clicks. It stays null until addEmiSelectedCallback runs, and
     * both click handlers call it without a check, so it must be set before the user can click.
     */
    private EMIView.EMIViewEvents.IEmiSelected emiSelectListener;

    private final CFTheme cfTheme;
    private final EmiOption emiOption;
    private final List<EmiDetailInfo> emiDetails;
    private final String currency;

    /**
     * The adapter keeps the given list and option as they are. Item positions index emiDetails,
     * and the checked plan's position also indexes emiOption.getSchemes(), so plan rows must sit
     * at the same positions as their schemes.
     */
    public EMIDetailsAdapter(CFTheme cfTheme, EmiOption option, List<EmiDetailInfo> emiDetails, String currency) {
        this.cfTheme = cfTheme;
        this.emiOption = option;
        this.emiDetails = emiDetails;
        this.currency = currency;
    }

    public void addEmiSelectedCallback(EMIView.EMIViewEvents.IEmiSelected iEmiSelected) {
        this.emiSelectListener = iEmiSelected;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than the EMIPlan ordinal falls through to the card layout.
        if (viewType == EMIViewType.EMIPlan.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cf_dialog_item_emi_option_info, parent, false);
            return new EMIPlanViewHolder(view, cfTheme);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cf_item_payment_mode_card_emi, parent, false);
        return new EmiCardViewHolder(view, cfTheme);
    }

    @Override
    public int getItemViewType(int position) {
        // EMIPlan is the default, so a view type outside the two switch cases is treated as a plan
        // row.
        int emiViewTypeOrdinal = EMIViewType.EMIPlan.ordinal();
        EmiDetailInfo emiDetailInfo = emiDetails.get(position);
        switch (emiDetailInfo.getEmiViewType()) {
            case EMIPlan:
                emiViewTypeOrdinal = EMIViewType.EMIPlan.ordinal();
                break;

            case EMICard:
                emiViewTypeOrdinal = EMIViewType.EMICard.ordinal();
                break;
        }
        return emiViewTypeOrdinal;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // A Double payload on a card row only refreshes the amount on the pay button. The typed
        // fields and listeners stay as they are, which a full rebind would not guarantee. Every
        // other case goes to the full bind below.
        if (!payloads.isEmpty() && holder instanceof EmiCardViewHolder) {
            if (payloads.get(0) instanceof Double) {
                EmiCardViewHolder emiCardViewHolder = (EmiCardViewHolder) holder;
                double amount = (double) payloads.get(0);
                updatePayButton(emiCardViewHolder, amount);
            }
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * Adapter position of the checked plan row, or -1 while no plan has been picked. It is shared
     * by plan binding, card binding and the pay click.
     */
    private int mCheckedPosition = -1;

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's current adapter position is used instead of the position argument, and it
        // indexes both the row data and the radio check.
        int itemPosition = holder.getAdapterPosition();

        EMIViewType viewType = emiDetails.get(itemPosition).getEmiViewType();
        IEmiInfo emiInfo = emiDetails.get(itemPosition).getEmiInfo();

        switch (viewType) {

            case EMIPlan: {
                // The cast relies on rows of type EMIPlan carrying an EmiPlan as their info. A
                // mismatch throws ClassCastException.
                EmiPlan emiPlan = (EmiPlan) emiInfo;
                EMIPlanViewHolder emiPlanViewHolder = (EMIPlanViewHolder) holder;
                emiPlanViewHolder.bindEmiPlan(emiPlan.getScheme());
                // A recycled holder can still show an old check, so every bind resets it from
                // mCheckedPosition. As a result only the stored row appears checked.
                emiPlanViewHolder.emiSelection.setChecked(itemPosition == mCheckedPosition);
                // The click listener is set again on each bind, so it captures the position the
                // row has at this bind.
                handleEmiPlanClick(emiPlanViewHolder);
                break;
            }

            case EMICard: {
                EmiCardViewHolder emiCardViewHolder = (EmiCardViewHolder) holder;

                // Until a plan is picked, the card row keeps its collapsed state and gets no pay
                // listener.
                if (mCheckedPosition > -1) {

                    // The row is expanded and marked activated only on its first bind after a
                    // pick. Later binds leave the row as it is.
                    if (emiCardViewHolder.llBody.getVisibility() != View.VISIBLE) {
                        emiCardViewHolder.itemView.setActivated(true);
                        emiCardViewHolder.llBody.setVisibility(View.VISIBLE);
                    }

                    // Because the adapter position of the checked plan row is the scheme index,
                    // the pay button shows that scheme's total amount.
                    Scheme scheme = emiOption.getSchemes().get(mCheckedPosition);

                    updatePayButton(emiCardViewHolder, scheme.getTotalAmount());

                    // The months are read when Pay is clicked, because a later plan pick reaches
                    // this row only as an amount payload and keeps this listener.
                    emiCardViewHolder.btnPay.setOnClickListener(v -> {
                        emiSelectListener.onEmiPayClick(getEmiPaymentObject(emiCardViewHolder, emiOption.getSchemes().get(mCheckedPosition).getMonths()));
                    });
                }
                break;
            }
        }
    }

    private void updatePayButton(EmiCardViewHolder emiCardViewHolder, double amount) {
        // MaterialButtonHelper formats the label from currency and amount and applies the theme.
        // The enabled state is still decided by the holder's validation.
        MaterialButtonHelper.setButtonConfig(emiCardViewHolder.btnPay, currency, amount, cfTheme);
    }

    private void handleEmiPlanClick(EMIPlanViewHolder holder) {

        // The position is read when the row is bound, not when it is clicked, so it stays correct
        // only while the row is rebound after any move.
        int currPosition = holder.getAdapterPosition();

        holder.emiSelection.setOnClickListener(v -> {
            // The old position must be saved before it is overwritten, so that the previously
            // checked row can be redrawn unchecked. On the first pick that old value is -1.
            int copyOfLastCheckedPosition = mCheckedPosition;
            mCheckedPosition = currPosition;
            // The listener hears about the pick before the rows are redrawn. Both
            // notifyItemChanged calls then run onBindViewHolder again, which resets each radio
            // from the new mCheckedPosition.
            emiSelectListener.onEmiPlanSelected(emiOption, currPosition);
            notifyItemChanged(copyOfLastCheckedPosition);
            notifyItemChanged(mCheckedPosition);
        });
    }

    /**
     * Reads the card holder's fields as they are when Pay is clicked. The caller passes the months
     * of the checked scheme.
     */
    public EMIView.EMIPaymentObject getEmiPaymentObject(EmiCardViewHolder emiCardViewHolder, int emiMonths) {
        String date = emiCardViewHolder.dateEditText.getText().toString();
        // Pay is enabled only after validation has seen exactly five characters that CardUtil
        // accepts as MM/YY. So the text splits into the two-digit month before the slash and the
        // two-digit year after it.
        String[] split = date.split("/");

        String validityMonth = split[0];
        String validityYear = split[1];

        // The number is passed through CardUtil's sanitiser, the same one validation uses to count
        // its length. The formatted text on screen is not sent as typed.
        String cardNumber = CardUtil.getCardNumberSanitised(emiCardViewHolder.numberEditText.getText().toString());

        return new EMIView.EMIPaymentObject(
                emiCardViewHolder.nameEditText.getText().toString(), //Name
                cardNumber, //Number
                validityMonth, //Month
                validityYear, //Year
                emiCardViewHolder.cvvEditText.getText().toString(),//CVV
                emiOption.getNick(),
                emiMonths
        );
    }

    @Override
    public int getItemCount() {
        return emiDetails.size();
    }

    /**
     * This ViewHolder will host layout created through {@link R.layout#cf_dialog_item_emi_option_info}
     */
    static class EMIPlanViewHolder extends RecyclerView.ViewHolder {

        /**
         * The four labels show one scheme's EMI amount, months, interest and total cost.
         */
        private final AppCompatTextView emiPlan;
        private final AppCompatTextView emiMonth;
        private final AppCompatTextView emiInterest;
        private final AppCompatTextView emiCost;
        private final AppCompatRadioButton emiSelection;
        private final CFTheme cfTheme;

        public EMIPlanViewHolder(@NonNull View itemView, CFTheme cfTheme) {
            super(itemView);
            this.cfTheme = cfTheme;
            emiPlan = itemView.findViewById(R.id.emi_plan_tv);
            emiMonth = itemView.findViewById(R.id.emi_month_tv);
            emiInterest = itemView.findViewById(R.id.emi_interest_tv);
            emiCost = itemView.findViewById(R.id.emi_cost_tv);
            emiSelection = itemView.findViewById(R.id.emi_selected_rb);
            setTheme();
        }

        private void setTheme() {

            // Color.parseColor throws IllegalArgumentException if the theme's colour string is
            // malformed. Building the holder would fail in that case.
            int buttonBackgroundColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());

            // Android matches the states in this order: the checked state takes the theme colour
            // and every other state falls to the unchecked gray entry.
            int[][] states = {
                    new int[]{android.R.attr.state_checked},   // checked
                    new int[]{-android.R.attr.state_checked},  // unchecked
            };

            int[] backgroundColors = {
                    buttonBackgroundColor, // checked
                    Color.GRAY // unchecked
            };


            CompoundButtonCompat.setButtonTintList(emiSelection, new ColorStateList(states, backgroundColors));
        }

        public void bindEmiPlan(Scheme scheme) {
            // "%s" renders each value with its default string conversion, so numbers show without
            // currency or rounding.
            emiPlan.setText(String.format("%s", scheme.getEmiAmount()));
            emiMonth.setText(String.format("%s", scheme.getMonths()));
            emiInterest.setText(String.format("%s", scheme.getInterest()));
            emiCost.setText(String.format("%s", scheme.getTotalAmount()));
        }
    }

    /**
     * This ViewHolder will host layout created through {@link R.layout#cf_item_payment_mode_card_emi}
     */
    static class EmiCardViewHolder extends RecyclerView.ViewHolder {

        /**
         * Stage codes for validateValues(int). Each code names the field the user has just
         * reached, and only fields before that stage are checked.
         */
        private final int fieldName = 1;
        private final int fieldNumbers = 2;
        private final int fieldDate = 3;
        private final int fieldCVV = 4;

        private final LinearLayoutCompat llBody;
        private final TextInputLayout nameInputLayout;
        private final TextInputEditText nameEditText;
        private final TextInputLayout numberInputLayout;
        private final TextInputEditText numberEditText;
        private final ImageView numberImageView;
        private final TextInputLayout dateInputLayout;
        private final TextInputEditText dateEditText;
        private final TextInputLayout cvvInputLayout;
        private final TextInputEditText cvvEditText;
        private final MaterialButton btnPay;

        private final CFTheme cfTheme;

        public EmiCardViewHolder(@NonNull View itemView, CFTheme cfTheme) {
            super(itemView);
            this.cfTheme = cfTheme;
            // Every view is looked up once, before setUI, setTheme, setFocusListeners and
            // addTextWatchers use them. The listeners depend on those fields being set.
            llBody = itemView.findViewById(R.id.ll_card_info_body);
            nameInputLayout = itemView.findViewById(R.id.til_card_holder);
            nameEditText = itemView.findViewById(R.id.tie_card_holder);
            numberInputLayout = itemView.findViewById(R.id.til_card_number);
            numberEditText = itemView.findViewById(R.id.tie_card_number);
            numberImageView = itemView.findViewById(R.id.iv_card_type);
            dateInputLayout = itemView.findViewById(R.id.til_card_date);
            dateEditText = itemView.findViewById(R.id.tie_card_date);
            cvvInputLayout = itemView.findViewById(R.id.til_card_cvv);
            cvvEditText = itemView.findViewById(R.id.tie_card_cvv);
            btnPay = itemView.findViewById(R.id.btn_card);
            setUI();

            setTheme();
            setFocusListeners();
            addTextWatchers();
        }

        private void setUI() {
            // Pay starts disabled, and only validateValues() turns it on. The card icon stays
            // hidden until the typed number maps to a card type with an image.
            btnPay.setEnabled(false);
            numberImageView.setVisibility(View.GONE);
            nameInputLayout.setErrorEnabled(false);
            numberInputLayout.setErrorEnabled(false);
            dateInputLayout.setErrorEnabled(false);
            cvvInputLayout.setErrorEnabled(false);
        }

        private void setTheme() {

            // The box stroke always uses the theme colour. Hints use it while the field is enabled
            // and turn gray while it is disabled.
            int navigationBackground = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());

            int[][] states = {
                    new int[]{android.R.attr.state_enabled},   // enabled
                    new int[]{-android.R.attr.state_enabled},  // disabled
            };

            int[] navigationColors = {
                    navigationBackground, // enabled
                    Color.GRAY // disabled
            };

            ColorStateList navigationBackgroundColorList = new ColorStateList(states, navigationColors);

            // set box stroke and hint colours
            nameInputLayout.setBoxStrokeColor(navigationBackground);
            nameInputLayout.setHintTextColor(navigationBackgroundColorList);
            numberInputLayout.setBoxStrokeColor(navigationBackground);
            numberInputLayout.setHintTextColor(navigationBackgroundColorList);
            dateInputLayout.setBoxStrokeColor(navigationBackground);
            dateInputLayout.setHintTextColor(navigationBackgroundColorList);
            cvvInputLayout.setBoxStrokeColor(navigationBackground);
            cvvInputLayout.setHintTextColor(navigationBackgroundColorList);
        }

        private void setFocusListeners() {
            // The name field has no focus listener. Focus on number, date or CVV flags errors only
            // in the fields above it, so the user is told about skipped fields, not the one they
            // are about to type in.
            numberEditText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus)
                    validateValues(fieldNumbers);
            });
            dateEditText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus)
                    validateValues(fieldDate);
            });
            cvvEditText.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus)
                    validateValues(fieldCVV);
            });
        }

        private void addTextWatchers() {
            setNameListener();
            setNumberListener();
            setDateListener();
            setCVVListener();
        }

        private void setNumberListener() {
            numberEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Any edit clears the shown error. Errors come back only from the focus
                    // checks, not while the user is typing.
                    numberInputLayout.setErrorEnabled(false);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Formatting reads the cursor position so that the cursor can be put back in
                    // the same spot after grouping characters are added or removed.
                    CardUtil.CardFormatResult formatResult = CardUtil.getCardNumberFormatted(editable.toString(), numberEditText.getSelectionStart());
                    CardType cardType = CardUtil.getCardType(editable.toString());

                    // Card types without a front image hide the icon, which also covers an empty
                    // or unknown number.
                    if (cardType.getFrontResource() == null) {
                        numberImageView.setVisibility(View.GONE);
                    } else {
                        numberImageView.setImageResource(cardType.getFrontResource());
                        numberImageView.setVisibility(View.VISIBLE);
                    }

                    // setText calls this watcher again with the formatted text. Validation
                    // therefore runs on the pass where the formatter reports no change, so it sees
                    // the final text.
                    if (formatResult.isUpdated()) {
                        numberEditText.setText(formatResult.getFormattedNumber());
                        numberEditText.setSelection(formatResult.getCursorPosition());
                    } else {
                        validateValues();
                    }
                }
            });
        }

        private void setNameListener() {
            nameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    nameInputLayout.setErrorEnabled(false);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    validateValues();
                }
            });
        }

        private void setDateListener() {

            // A one-element array lets the anonymous watcher keep the previous text between
            // callbacks, because a captured local variable cannot be reassigned.
            String[] beforeText = new String[1];
            dateEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    beforeText[0] = charSequence.toString();
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    dateInputLayout.setErrorEnabled(false);
                }

                @SuppressLint("SetTextI18n")
                @Override
                public void afterTextChanged(Editable editable) {
                    // The slash is added only when the text grows to exactly two characters. For
                    // example, typing the second digit of "05" gives "05/" with the cursor after
                    // the slash. Deleting back past the slash does not add it again, and pasting
                    // straight to four characters gets no slash.
                    if (beforeText[0].length() < editable.length()) {
                        if (editable.length() == 2) {
                            // This setText calls the watcher again with three characters, which is
                            // longer than before and not two, so that pass runs validation.
                            dateEditText.setText(editable + "/");
                            dateEditText.setSelection(3);
                        } else
                            validateValues();
                    } else
                        validateValues();
                }
            });
        }

        private void setCVVListener() {
            cvvEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    cvvInputLayout.setErrorEnabled(false);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    validateValues();
                }
            });
        }

        /**
         * Checks proceed in field order and stop at the stage for the field that gained focus.
         * Reaching CVV checks name, number and date, but CVV itself is never flagged here.
         */
        private void validateValues(int field) {

            if (field == fieldName)
                return;

            // Names shorter than three characters after trimming are flagged. For example, " Al "
            // trims to "Al" and fails.
            if (nameEditText.getText() == null || nameEditText.getText().toString().trim().length() < 3) {
                setCardNameError();
            }

            if (field == fieldNumbers)
                return;

            // A number needs 16 sanitised digits, unless it is Amex with at least 15 or Diners
            // Club with at least 14. So a 15-digit Amex number passes, while a 15-digit number of
            // another type is flagged.
            if ((numberEditText.getText() == null || CardUtil.getCardNumberSanitised(numberEditText.getText().toString()).length() < 16) && !isAmexOrDinerCardAndValid()) {
                setCardNumberError();
            }

            if (field == fieldDate)
                return;

            // A wrong length gets the format message. A five-character text that CardUtil rejects
            // gets the validity message instead.
            if (dateEditText.getText() == null) {
                setCardDateError();
                return;
            } else {
                String date = dateEditText.getText().toString();
                if (date.length() != 5) {
                    setCardDateError();
                    return;
                }

                if (!CardUtil.isValidDateInMMYY(date)) {
                    setCardDateValidationError();
                    return;
                }
            }
        }

        /**
         * The card type is taken from the raw text, while the length check uses the sanitised
         * digits, so separators typed between digits do not count toward the minimum.
         */
        private boolean isAmexOrDinerCardAndValid() {
            String cardNumber = numberEditText.getText().toString();

            boolean isAmexValid = CardUtil.getCardType(cardNumber) == CardType.AMEX &&
                    CardUtil.getCardNumberSanitised(numberEditText.getText().toString()).length() >= 15;
            boolean isDinerValid = CardUtil.getCardType(cardNumber) == CardType.DINERSCLUB &&
                    CardUtil.getCardNumberSanitised(numberEditText.getText().toString()).length() >= 14;

            return isAmexValid || isDinerValid;
        }

        private void validateValues() {
            // Pay is disabled first, so any early return below leaves it disabled. Only a pass
            // through every check reaches the enable at the end.
            btnPay.setEnabled(false);

            if (nameEditText.getText() == null || nameEditText.getText().toString().trim().length() < 3) {
                return;
            }

            if ((numberEditText.getText() == null || CardUtil.getCardNumberSanitised(numberEditText.getText().toString()).length() < 16) && !isAmexOrDinerCardAndValid()) {
                return;
            }

            if (dateEditText.getText() == null) {
                return;
            }

            String date = dateEditText.getText().toString();
            if (date.length() != 5) {
                return;
            }


            if (!CardUtil.isValidDateInMMYY(date)) {
                return;
            }

            // CVV needs at least three characters after trimming. There is no upper limit here, so
            // four or more also pass.
            if (cvvEditText.getText() == null || cvvEditText.getText().toString().trim().length() < 3) {
                return;
            }


            btnPay.setEnabled(true);
        }

        private void setCardNumberError() {
            // The message is set before errors are enabled, so the layout shows this text. The
            // onTextChanged handlers hide it again on the next edit.
            numberInputLayout.setError("Enter a valid card number.");
            numberInputLayout.setErrorEnabled(true);
        }

        private void setCardNameError() {
            nameInputLayout.setError("Enter card holder's name.");
            nameInputLayout.setErrorEnabled(true);
        }

        private void setCardDateError() {
            // Shown when the date does not have exactly five characters, as in "0525" without its
            // slash.
            dateInputLayout.setError("Expiry in MM/YY.");
            dateInputLayout.setErrorEnabled(true);
        }

        private void setCardDateValidationError() {
            // Shown when the text has the MM/YY length but CardUtil.isValidDateInMMYY rejects it.
            dateInputLayout.setError("Enter valid date in MM/YY.");
            dateInputLayout.setErrorEnabled(true);
        }
    }
}
