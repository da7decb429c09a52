/*
 * Renders the card payment section of checkout: a tappable header that expands a form for holder
 * name, card number, expiry and CVV, with a save-card checkbox and a pay button. Every field's
 * text watcher clears that field's error and reruns a full validation, which rebuilds cardData and
 * enables pay only when all four fields pass. Focus listeners run a partial validation that shows
 * errors only for the fields above the focused one. Opening the form sets FLAG_SECURE on the
 * hosting Activity window unless the feature config allows recording, and closing clears the form,
 * the errors and that flag. The NFC row is shown only when the feature config enables NFC card
 * reading.
 */
package com.cashfree.pg.ui.hidden.checkout.subview.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.hidden.network.response.models.config.FeatureConfig;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.core.hidden.utils.CardType;
import com.cashfree.pg.core.hidden.utils.CardUtil;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.subview.ArrowView;
import com.cashfree.pg.ui.hidden.checkout.subview.MaterialButtonHelper;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Extends PaymentView so the checkout screen can drive it through open(), close() and isOpen(),
 * while taps on the header toggle the same state directly.
 */
public class CardView extends PaymentView {
    /**
     * Receives the pay click with the collected card values, plus onOpen and onClose when the form
     * expands or collapses.
     */
    private final CardViewEvents cardViewEvents;
    private final CFTheme cfTheme;

    // view items
    private final RelativeLayout headerLayout;
    private final LinearLayoutCompat bodyLayout;

    private final LinearLayoutCompat imageLayout;

    private final AppCompatImageView imageView;
    private final TextView tvCard;
    private final ArrowView arrowView;
    private final TextInputLayout nameInputLayout;

    private final TextInputEditText nameEditText;

    private final TextInputLayout numberInputLayout;

    private final TextInputEditText numberEditText;
    private final ImageView numberImageView;
    private final TextInputLayout dateInputLayout;
    private final TextInputEditText dateEditText;

    private final TextInputLayout cvvInputLayout;
    private final TextInputEditText cvvEditText;
    private final MaterialCheckBox saveCardCheckBox;
    private final MaterialButton btnPay;

    // nfc
    private final AppCompatImageView nfcImageView;
    private final TextView nfcTextView;
    private final TextView nfcDisabledWarningTextView;
    private final View nfcLayout;
    /**
     * Final and assigned in both constructor branches; setUIState() checks it first and hides the
     * NFC views whenever it is false.
     */
    private final boolean isNFCCardReadEnabled;

    /**
     * Stays false when there is no feature config, so the secure window flag is then applied on
     * open and cleared on close.
     */
    private boolean isScreenRecordingAllowed = false;
    /**
     * Stays null until validateValues() or resetAllViews() runs; the pay click reads it, and pay
     * is enabled only at the end of validateValues() after every field has been copied in.
     */
    private CardData cardData;
    /**
     * Tracks whether the body is expanded; the header click, close() and isOpen() all branch on
     * it.
     */
    private boolean isBodyVisible = false;

    /**
     * Ordered stop points for validateValues(int): the field order is name, number, date, CVV, and
     * errors are shown only for fields before the one passed.
     */
    private final int fieldName = 1, fieldNumbers = 2, fieldDate = 3, fieldCVV = 4;

    /**
     * Inflating with a non-null parent attaches the layout to it and returns the parent, so each
     * findViewById below searches the whole parent and these ids must be unique there.
     */
    public CardView(@NonNull ViewGroup parent, OrderDetails orderDetails, CFTheme cfTheme, FeatureConfig featureConfig, CardViewEvents cardViewEvents) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cf_item_payment_mode_card, parent);
        this.cardViewEvents = cardViewEvents;
        this.cfTheme = cfTheme;

        headerLayout = view.findViewById(R.id.rl_card_payment_mode);
        bodyLayout = view.findViewById(R.id.ll_card_body);

        imageLayout = view.findViewById(R.id.view_card_ic);
        imageView = view.findViewById(R.id.iv_card_ic);
        tvCard = view.findViewById(R.id.tv_card);
        arrowView = new ArrowView(view.findViewById(R.id.iv_card_arrow), cfTheme);

        nameInputLayout = view.findViewById(R.id.til_card_holder);
        nameEditText = view.findViewById(R.id.tie_card_holder);
        numberInputLayout = view.findViewById(R.id.til_card_number);
        numberEditText = view.findViewById(R.id.tie_card_number);
        numberImageView = view.findViewById(R.id.iv_card_type);
        nfcImageView = view.findViewById(R.id.nfc_icon);
        nfcTextView = view.findViewById(R.id.nfc_text);
        nfcDisabledWarningTextView = view.findViewById(R.id.nfc_disabled_warning);
        nfcLayout = view.findViewById(R.id.nfc_layout);

        dateInputLayout = view.findViewById(R.id.til_card_date);
        dateEditText = view.findViewById(R.id.tie_card_date);

        cvvInputLayout = view.findViewById(R.id.til_card_cvv);
        cvvEditText = view.findViewById(R.id.tie_card_cvv);

        saveCardCheckBox = view.findViewById(R.id.cb_save_card);

        btnPay = view.findViewById(R.id.btn_card);
        MaterialButtonHelper.setButtonConfig(btnPay, orderDetails, cfTheme);

        // setUI() disables pay and clears errors before the listeners are attached; the feature
        // flags read by the listeners are set afterwards, but those listeners only run on later
        // user input.
        setTheme();
        setUI();
        setListeners();
        // A missing config or missing feature block hides the save-card option, turns NFC off and
        // leaves recording disallowed, so the secure flag still applies.
        if (featureConfig != null && featureConfig.getCFFeaturesConfig() != null) {
            if (!featureConfig.getCFFeaturesConfig().isFetchSavedCardEnabled()) {
                saveCardCheckBox.setVisibility(View.GONE);
            }
            isNFCCardReadEnabled = featureConfig.getCFFeaturesConfig().isNfcCardReadEnabled();
            isScreenRecordingAllowed = featureConfig.getCFFeaturesConfig().isRecordingAllowed();
        } else {
            saveCardCheckBox.setVisibility(View.GONE);
            isNFCCardReadEnabled = false;
            isScreenRecordingAllowed = false;
        }
    }

    private void setTheme() {
        // Color.parseColor throws IllegalArgumentException on an unparsable string, so both theme
        // colors must be valid color strings.
        @ColorInt int navbarBgColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        @ColorInt int navbarTextColor = Color.parseColor(cfTheme.getPrimaryTextColor());
        // enabled/disabled colors for the input hints and the save card check box
        int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{-android.R.attr.state_enabled}};
        // ColorStateList pairs states and colors by index: enabled hints and checkbox use the
        // navigation bar color, disabled ones use gray.
        int[] colors = new int[]{navbarBgColor, Color.GRAY};
        ColorStateList editTextStrokeColorStateList = new ColorStateList(states, colors);
        ViewCompat.setBackgroundTintList(imageLayout, ColorStateList.valueOf(navbarBgColor));

        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(navbarBgColor));
        ImageViewCompat.setImageTintList(nfcImageView, ColorStateList.valueOf(navbarBgColor));

        nameInputLayout.setBoxStrokeColor(navbarBgColor);
        nameInputLayout.setHintTextColor(editTextStrokeColorStateList);

        numberInputLayout.setBoxStrokeColor(navbarBgColor);
        numberInputLayout.setHintTextColor(editTextStrokeColorStateList);

        dateInputLayout.setBoxStrokeColor(navbarBgColor);
        dateInputLayout.setHintTextColor(editTextStrokeColorStateList);

        cvvInputLayout.setBoxStrokeColor(navbarBgColor);
        cvvInputLayout.setHintTextColor(editTextStrokeColorStateList);

        tvCard.setTextColor(navbarTextColor);

        CompoundButtonCompat.setButtonTintList(saveCardCheckBox, new ColorStateList(states, colors));
    }

    private void setUI() {
        // Pay starts disabled and is turned on only by validateValues(); the card-type icon stays
        // hidden until the number watcher recognises a type.
        btnPay.setEnabled(false);
        numberImageView.setVisibility(View.GONE);
        nameInputLayout.setErrorEnabled(false);
        numberInputLayout.setErrorEnabled(false);
        dateInputLayout.setErrorEnabled(false);
        cvvInputLayout.setErrorEnabled(false);
        saveCardCheckBox.setChecked(false);
    }

    /**
     * Public so callers outside this view can flag a number rejected elsewhere; the error stays
     * until the user edits the number, which clears it in onTextChanged.
     */
    public void setCardNumberError() {
        numberInputLayout.setError("Enter a valid card number.");
        numberInputLayout.setErrorEnabled(true);
    }

    private void setCardNameError() {
        nameInputLayout.setError("Enter card holder's name.");
        nameInputLayout.setErrorEnabled(true);
    }

    /**
     * Public and not called inside this class; it shows a different message from the empty-name
     * error that validateValues(int) sets.
     */
    public void setCardHolderInvalid() {
        nameInputLayout.setError("Enter valid card holder's name.");
        nameInputLayout.setErrorEnabled(true);
    }

    private void setCardDateError() {
        dateInputLayout.setError("Expiry in MM/YY.");
        dateInputLayout.setErrorEnabled(true);
    }

    private void setCardDateValidationError() {
        dateInputLayout.setError("Enter valid date in MM/YY.");
        dateInputLayout.setErrorEnabled(true);
    }

    private void setCardCVVError() {
        cvvInputLayout.setError("Enter CVV.");
        cvvInputLayout.setErrorEnabled(true);
    }

    /**
     * setText fires the number and date watchers, so the number is reformatted and validation
     * reruns as if the user had typed both values.
     */
    public void setCardNoAndExp(String cardNumber, String expiryDate) {
        numberEditText.setText(cardNumber);
        dateEditText.setText(expiryDate);
    }

    private void setListeners() {
        setFocusListeners();
        addTextWatchers();
        // cardData is filled before pay is enabled, so the click passes the sanitised number, the
        // split month and year, and the save-card choice as checked at tap time.
        btnPay.setOnClickListener(v -> cardViewEvents.onCardPayClick(cardData.name, cardData.number, cardData.mm, cardData.yy, cardData.cvv, saveCardCheckBox.isChecked()));
        // Collapsing wipes the fields and errors before hiding and reports onClose; expanding goes
        // through showCard(), which reports onOpen.
        headerLayout.setOnClickListener(v -> {
            if (isBodyVisible) {
                resetAllViews();
                hideCard();
                cardViewEvents.onClose(PaymentMode.CARD);
            } else {
                showCard();
            }
        });
    }

    /**
     * Hides the body, points the arrow closed and resets isBodyVisible; it does not clear the
     * fields, so callers run resetAllViews() first.
     */
    private void hideCard() {
        bodyLayout.setVisibility(View.GONE);
        isBodyVisible = false;
        arrowView.close();
        // Clear secure flag on close
        clearSecureFlag(bodyLayout.getContext());
    }

    private void showCard() {
        bodyLayout.setVisibility(View.VISIBLE);
        isBodyVisible = true;
        arrowView.open();
        cardViewEvents.onOpen(PaymentMode.CARD);
        // Add secure flag on open
        addSecureFlag(bodyLayout.getContext());
    }

    /**
     * Works only when the body's context is an Activity and recording is not allowed; passing
     * FLAG_SECURE as both value and mask changes only that one window flag.
     */
    private void addSecureFlag(Context context) {
        if (!(context instanceof Activity) || isScreenRecordingAllowed) {
            return;
        }
        Window window = ((Activity) context).getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Uses the same guard as addSecureFlag(), so a window this view never secured is left
     * unchanged.
     */
    private void clearSecureFlag(Context context) {
        if (!(context instanceof Activity) || isScreenRecordingAllowed) {
            return;
        }
        Window window = ((Activity) context).getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Clearing each field fires its text watcher, which reruns validation on a partly cleared
     * form; the final disable and uncheck leave pay off whatever those passes decided.
     */
    private void resetAllViews() {
        cardData = new CardData();
        nameEditText.setText("");
        nameInputLayout.setErrorEnabled(false);
        numberEditText.setText("");
        numberInputLayout.setErrorEnabled(false);
        dateEditText.setText("");
        dateInputLayout.setErrorEnabled(false);
        cvvEditText.setText("");
        cvvInputLayout.setErrorEnabled(false);
        btnPay.setEnabled(false);
        saveCardCheckBox.setChecked(false);
    }

    /**
     * Focusing a field checks only the fields above it. For example, focusing CVV checks name,
     * number and date. The name field has no focus listener, and CVV itself is never checked here.
     */
    private void setFocusListeners() {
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


    /**
     * Each watcher's onTextChanged hides that field's error as soon as the text changes, so a
     * stale message disappears while the user edits.
     */
    private void addTextWatchers() {
        setNameListener();

        numberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                numberInputLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The cursor position is passed so the formatter can return where the cursor
                // belongs after spacing is inserted or removed.
                CardUtil.CardFormatResult cardFormatResult = CardUtil.getCardNumberFormatted(s.toString(), numberEditText.getSelectionStart());
                CardType cardType = CardUtil.getCardType(s.toString());
                // The card-type icon is hidden for numbers whose type has no front image and shown
                // for the others.
                if (cardType.getFrontResource() == null) {
                    numberImageView.setVisibility(View.GONE);
                } else {
                    numberImageView.setImageResource(cardType.getFrontResource());
                    numberImageView.setVisibility(View.VISIBLE);
                }
                // Writing the formatted text re-enters this watcher; validation runs only on a
                // pass where the formatter reports no change, so it sees the final text.
                if (cardFormatResult.isUpdated()) {
                    numberEditText.setText(cardFormatResult.getFormattedNumber());
                    numberEditText.setSelection(cardFormatResult.getCursorPosition());
                } else {
                    validateValues();
                }
            }
        });

        setDateListener();

        cvvEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cvvInputLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateValues();
            }
        });
    }

    private void setNameListener() {
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nameInputLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateValues();
            }
        });
    }

    private void setDateListener() {
        // A one-element array lets the anonymous watcher keep mutable state in a captured local,
        // which Java requires to be effectively final.
        String[] beforeText = new String[1];

        dateEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText[0] = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                dateInputLayout.setErrorEnabled(false);
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void afterTextChanged(Editable s) {
                // Appends the slash only when the text grew to exactly two characters, so typing a
                // second month digit yields "MM/" with the cursor after it. Deleting back to two
                // characters shrinks the text, so the slash is not re-added. The setText pass sees
                // three characters and goes on to validation.
                if (beforeText[0].length() < s.length() && s.length() == 2) {
                    dateEditText.setText(s + "/");
                    dateEditText.setSelection(3);
                } else {
                    validateValues();
                }
            }
        });
    }

    /**
     * Shows errors for the fields before the given one and stops there: fieldName checks nothing,
     * fieldNumbers checks only the name, and fieldDate checks name and number. It never touches
     * pay or cardData.
     */
    private void validateValues(int field) {
        if (field == fieldName)
            return;

        if (nameEditText.getText() == null || nameEditText.getText().toString().trim().length() < 3) {
            setCardNameError();
        }

        if (field == fieldNumbers)
            return;

        // A sanitised length of at least 16 passes. Shorter numbers pass only as Amex with 15 or
        // more digits or Diners Club with 14 or more, so a 15-digit number of any other type gets
        // the error.
        if ((numberEditText.getText() == null || CardUtil.getCardNumberSanitised(numberEditText.getText().toString()).length() < 16)
                && !isAmexOrDinerCardAndValid()) {
            setCardNumberError();
        }

        if (field == fieldDate)
            return;

        if (dateEditText.getText() == null) {
            setCardDateError();
        } else {
            String date = dateEditText.getText().toString();
            // The text must be exactly five characters in MM/YY form before CardUtil checks the
            // month and year, and each failure case sets a different message.
            if (date.length() != 5) {
                setCardDateError();
            } else {
                if (!CardUtil.isValidDateInMMYY(date)) {
                    setCardDateValidationError();
                }
            }
        }
    }

    /**
     * Type detection uses the raw text, while the length checks use the sanitised digits, so
     * formatting spaces do not count toward the minimums.
     */
    private boolean isAmexOrDinerCardAndValid() {
        String cardNumber = numberEditText.getText().toString();
        // Amex numbers need at least 15 digits, Diners Club numbers at least 14
        boolean isAmexValid = (CardUtil.getCardType(cardNumber) == CardType.AMEX) &&
                (CardUtil.getCardNumberSanitised(numberEditText.getText().toString()).length() >= 15);
        boolean isDinerValid = (CardUtil.getCardType(cardNumber) == CardType.DINERSCLUB) &&
                (CardUtil.getCardNumberSanitised(numberEditText.getText().toString()).length() >= 14);

        return isAmexValid || isDinerValid;
    }

    /**
     * This is the full gate behind the pay button. It empties cardData and disables pay first, so
     * any failed check leaves the form unpayable. It sets no error messages. Name and CVV need at
     * least three non-space characters, and the number and date follow the same rules as
     * validateValues(int).
     */
    private void validateValues() {
        cardData = new CardData();
        btnPay.setEnabled(false);

        if (nameEditText.getText() == null || nameEditText.getText().toString().trim().length() < 3)
            return;

        if ((numberEditText.getText() == null || CardUtil.getCardNumberSanitised(numberEditText.getText().toString()).length() < 16)
                && !isAmexOrDinerCardAndValid())
            return;

        if (dateEditText.getText() == null) {
            return;
        } else {
            String date = dateEditText.getText().toString();
            if (date.length() != 5) {
                return;
            } else {
                if (!CardUtil.isValidDateInMMYY(date)) {
                    return;
                }
            }
        }

        if (cvvEditText.getText() == null || cvvEditText.getText().toString().trim().length() < 3)
            return;

        // The length check trimmed the name, but the stored value keeps any leading or trailing
        // spaces, and the CVV below is stored the same way.
        cardData.name = nameEditText.getText().toString();
        cardData.number = CardUtil.getCardNumberSanitised(numberEditText.getText().toString());

        String date = dateEditText.getText().toString();
        // The five-character MM/YY text passed CardUtil's date check above, and splitting on "/"
        // puts the two digits before it in mm and the two after it in yy.
        String[] dateSplit = date.split("/");
        cardData.mm = dateSplit[0];
        cardData.yy = dateSplit[1];

        cardData.cvv = cvvEditText.getText().toString();

        btnPay.setEnabled(true);
    }

    /**
     * Resets and hides only when open, and unlike the header tap it does not report onClose.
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
     * Calls showCard() even when already open, so onOpen fires again and the secure flag is
     * reapplied.
     */
    @Override
    public void open() {
        showCard();
    }

    /**
     * Adds the pay callback to the open and close events inherited from PaymentViewEvents.
     */
    public interface CardViewEvents extends PaymentViewEvents {
        void onCardPayClick(String cardHolder, String number, String mm, String yy, String cvv, boolean saveCard);
    }

    /**
     * Each field starts as an empty string, so before validation succeeds the pay callback would
     * receive empty values rather than nulls.
     */
    private static class CardData {
        String name;
        String number;
        String mm;
        String yy;
        String cvv;


        CardData() {
            name = "";
            number = "";
            mm = "";
            yy = "";
            cvv = "";
        }
    }

    /**
     * The NFC states a caller can report to setUIState().
     */
    public enum CardViewUIState {
        NFC_UNAVAILABLE,
        NFC_ENABLED,
        NFC_DISABLED
    }

    /**
     * With NFC reading disabled in config, both NFC views are hidden whatever state is passed.
     * NFC_UNAVAILABLE hides the row but leaves the warning's visibility unchanged. NFC_ENABLED
     * takes the default branch, which shows the row and hides the warning.
     */
    public void setUIState(CardViewUIState cardViewUIState) {
        if (!isNFCCardReadEnabled) {
            nfcLayout.setVisibility(View.GONE);
            nfcDisabledWarningTextView.setVisibility(View.GONE);
            return;
        }

        switch (cardViewUIState) {
            case NFC_UNAVAILABLE:
                nfcLayout.setVisibility(View.GONE);
                break;
            case NFC_DISABLED:
                nfcLayout.setVisibility(View.VISIBLE);
                nfcDisabledWarningTextView.setVisibility(View.VISIBLE);
                break;
            default:
                nfcLayout.setVisibility(View.VISIBLE);
                nfcDisabledWarningTextView.setVisibility(View.GONE);
                break;
        }
    }
}
