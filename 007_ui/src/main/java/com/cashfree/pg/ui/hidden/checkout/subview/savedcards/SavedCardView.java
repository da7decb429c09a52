package com.cashfree.pg.ui.hidden.checkout.subview.savedcards;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.card.vault.SavedCardsResponse;
import com.cashfree.pg.ui.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Saved cards section: one row per card with its masked number, a CVV field, a pay button and a
 * delete icon. It is not one of the collapsible payment modes, and it hides itself when no card
 * is left.
 */
public class SavedCardView {

    private final ViewGroup savedCardsView;
    private final SavedCardViewEvents savedCardViewEvents;

    public SavedCardView(@NonNull ViewGroup parent, SavedCardsResponse.SavedCards[] savedCards, SavedCardViewEvents savedCardViewEvents, CFTheme cfTheme) {
        this.savedCardViewEvents = savedCardViewEvents;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Not attached on inflate: lookups then stay inside this section, whose rows share ids.
        // Saved cards go first, as paying with one needs only the CVV.
        savedCardsView = (ViewGroup) inflater.inflate(R.layout.cf_item_saved_cards, parent, false);
        parent.addView(savedCardsView, 0);

        int primaryTextColor = Color.parseColor(cfTheme.getPrimaryTextColor());
        int navigationBackground = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        int[][] states = {{android.R.attr.state_enabled}, {-android.R.attr.state_enabled}};
        ColorStateList hintColors = new ColorStateList(states, new int[]{navigationBackground, Color.GRAY});
        // Same colours as the other pay buttons: theme colours when enabled, white on gray when not.
        ColorStateList buttonColors = new ColorStateList(states, new int[]{Color.parseColor(cfTheme.getButtonBackgroundColor()), Color.GRAY});
        ColorStateList buttonTextColors = new ColorStateList(states, new int[]{Color.parseColor(cfTheme.getButtonTextColor()), Color.WHITE});
        ((TextView) savedCardsView.findViewById(R.id.tv_saved_cards)).setTextColor(primaryTextColor);

        for (SavedCardsResponse.SavedCards savedCard : savedCards) {
            View row = inflater.inflate(R.layout.cf_item_saved_card, savedCardsView, false);
            row.setTag(savedCard);
            TextView number = row.findViewById(R.id.tv_saved_card_number);
            number.setText(savedCard.getInstrumentDisplay());
            number.setTextColor(primaryTextColor);
            AppCompatImageView delete = row.findViewById(R.id.iv_saved_card_delete);
            ImageViewCompat.setImageTintList(delete, ColorStateList.valueOf(primaryTextColor));
            delete.setOnClickListener(v -> savedCardViewEvents.onSavedCardDeleteClick(savedCard));
            TextInputLayout cvvLayout = row.findViewById(R.id.til_saved_card_cvv);
            cvvLayout.setBoxStrokeColor(navigationBackground);
            cvvLayout.setHintTextColor(hintColors);
            TextInputEditText cvv = row.findViewById(R.id.tie_saved_card_cvv);
            MaterialButton btnPay = row.findViewById(R.id.btn_saved_card_pay);
            btnPay.setBackgroundTintList(buttonColors);
            btnPay.setTextColor(buttonTextColors);
            // Same CVV rule as the card form: at least 3 characters after trimming.
            cvv.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    btnPay.setEnabled(s.toString().trim().length() >= 3);
                }
            });
            btnPay.setOnClickListener(v -> savedCardViewEvents.onSavedCardPayNowClick(savedCard, cvv.getText().toString()));
            savedCardsView.addView(row);
        }
        updateVisibility();
    }

    /**
     * Removes the row of the card with this instrument id, after the card was deleted.
     */
    public void updateSavedCardViewAfterDelete(String instrumentId) {
        // Child 0 is the title; each card row carries its card as the tag.
        for (int i = savedCardsView.getChildCount() - 1; i > 0; i--) {
            if (instrumentId.equals(((SavedCardsResponse.SavedCards) savedCardsView.getChildAt(i).getTag()).getInstrumentID())) {
                savedCardsView.removeViewAt(i);
            }
        }
        updateVisibility();
    }

    /**
     * Clears every entered CVV when the screen goes away, so none is kept in the views.
     */
    public void resetView() {
        for (int i = 1; i < savedCardsView.getChildCount(); i++) {
            ((TextInputEditText) savedCardsView.getChildAt(i).findViewById(R.id.tie_saved_card_cvv)).setText("");
        }
    }

    private void updateVisibility() {
        // The title is the only child that is not a card row.
        savedCardsView.setVisibility(savedCardsView.getChildCount() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Callbacks for paying with a saved card and for deleting one. The delete confirmation sheet
     * reports the confirmed card through onSavedCardDeleteConfirmClick.
     */
    public interface SavedCardViewEvents {
        void onSavedCardPayNowClick(SavedCardsResponse.SavedCards savedCard, String cvv);

        void onSavedCardDeleteClick(SavedCardsResponse.SavedCards savedCard);

        void onSavedCardDeleteConfirmClick(SavedCardsResponse.SavedCards savedCard);
    }
}
