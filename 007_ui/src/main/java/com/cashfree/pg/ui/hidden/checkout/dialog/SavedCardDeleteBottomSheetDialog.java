/*
 * Shows a bottom sheet asking to confirm the deletion of one saved card and shows that card's
 * display text. onCreate inflates the layout and finds the views, then applies theme colors, fills
 * the text and wires the listeners, each of which needs those views. Close, cancel, back press and
 * an outside tap only dismiss the sheet; confirm passes the card to SavedCardViewEvents and does
 * not dismiss it here.
 */
package com.cashfree.pg.ui.hidden.checkout.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.card.vault.SavedCardsResponse;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.hidden.checkout.subview.savedcards.SavedCardView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

public class SavedCardDeleteBottomSheetDialog extends BottomSheetDialog {

    private final CFTheme cfTheme;
    private final SavedCardsResponse.SavedCards savedCard;
    private AppCompatTextView maskedCardNumber;
    private AppCompatImageView dialogCloseIcon;
    private MaterialButton deleteCancel, deleteConfirm;
    private final SavedCardView.SavedCardViewEvents savedCardViewEvents;

    public SavedCardDeleteBottomSheetDialog(@NonNull Context context,
                                            CFTheme cfTheme,
                                            SavedCardsResponse.SavedCards savedCard,
                                            SavedCardView.SavedCardViewEvents savedCardViewEvents) {
        super(context, R.style.CFBottomSheetDialog);

        this.cfTheme = cfTheme;
        this.savedCard = savedCard;
        this.savedCardViewEvents = savedCardViewEvents;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cf_saved_card_delete_dialog);

        maskedCardNumber = findViewById(R.id.tv_masked_card_number);
        dialogCloseIcon = findViewById(R.id.iv_dialog_close);
        deleteCancel = findViewById(R.id.btn_delete_cancel);
        deleteConfirm = findViewById(R.id.btn_delete_confirm);

        setTheme();
        setUI();
        setListeners();
    }

    private void setTheme() {
        // An enabled button takes the theme colors; a disabled one, matched by the negated
        // state_enabled, gets gray, and the confirm button's text then turns white.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled },
                new int[] { -android.R.attr.state_enabled }
        };

        // Color.parseColor throws IllegalArgumentException for an unparsable theme string, which
        // would fail onCreate.
        int buttonBackgroundColor = Color.parseColor(this.cfTheme.getButtonBackgroundColor());
        int buttonTextColor = Color.parseColor(this.cfTheme.getButtonTextColor());

        int[] backgroundColors = new int[] { buttonBackgroundColor, Color.GRAY };
        int[] textColors = new int[] { buttonTextColor, Color.WHITE };

        ColorStateList backgroundColorStateList = new ColorStateList(states, backgroundColors);
        ColorStateList textColorStateList = new ColorStateList(states, textColors);

        deleteConfirm.setBackgroundTintList(backgroundColorStateList);
        deleteConfirm.setTextColor(textColorStateList);

        // Cancel is drawn as an outline, with its text and stroke both in the confirm button's
        // background color.
        deleteCancel.setTextColor(backgroundColorStateList);
        deleteCancel.setStrokeColor(backgroundColorStateList);
    }

    private void setListeners() {
        dialogCloseIcon.setOnClickListener(v -> {
            dismiss();
        });

        deleteCancel.setOnClickListener(v -> {
            dismiss();
        });

        deleteConfirm.setOnClickListener(v -> {
            // The sheet stays open after this callback returns unless something else closes it,
            // and a repeated tap reports the same card again.
            savedCardViewEvents.onSavedCardDeleteConfirmClick(savedCard);
        });
    }

    private void setUI() {
        // A back press or a tap outside the sheet closes it like cancel does, without any delete
        // callback.
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        maskedCardNumber.setText(savedCard.getInstrumentDisplay());
    }
}
