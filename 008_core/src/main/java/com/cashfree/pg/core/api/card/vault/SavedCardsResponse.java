/*
 * Parses the saved-cards JSON into an array of instrument ID and display pairs. Each call to
 * fromJSONObject replaces the array. Before any parse, or when the key is absent, getSavedCards
 * returns an empty array rather than null.
 */
package com.cashfree.pg.core.api.card.vault;

import com.cashfree.pg.core.hidden.network.response.ISerializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customer's saved cards, as the saved-cards endpoint answers:
 * {"saved_cards": [{"instrument_id": "ins_1", "instrument_display": "XXXX XXXX XXXX 1111"}]}.
 * The display string comes already masked and is shown as received.
 */
public class SavedCardsResponse implements ISerializable {

    /**
     * Starts empty so callers can iterate without a null check even if parsing never ran.
     */
    private SavedCards[] savedCards = new SavedCards[0];

    @Override
    public void fromJSONObject(JSONObject jsonObject) {
        JSONArray array = jsonObject.optJSONArray("saved_cards");
        // A missing or non-array saved_cards value gives length 0, so the loop never touches the
        // null array.
        savedCards = new SavedCards[array != null ? array.length() : 0];
        for (int i = 0; i < savedCards.length; i++) {
            JSONObject card = array.optJSONObject(i);
            // optString returns an empty string for a missing key, so an entry without
            // instrument_id yields an empty ID rather than null.
            savedCards[i] = new SavedCards(card.optString("instrument_id"), card.optString("instrument_display"));
        }
    }

    public SavedCards[] getSavedCards() {
        return savedCards;
    }

    public static class SavedCards {

        private final String instrumentID;
        private final String instrumentDisplay;

        public SavedCards(String instrumentID, String instrumentDisplay) {
            this.instrumentID = instrumentID;
            this.instrumentDisplay = instrumentDisplay;
        }

        public String getInstrumentID() {
            return instrumentID;
        }

        public String getInstrumentDisplay() {
            return instrumentDisplay;
        }
    }
}
