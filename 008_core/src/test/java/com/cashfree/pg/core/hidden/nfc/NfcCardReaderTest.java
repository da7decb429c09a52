package com.cashfree.pg.core.hidden.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.cashfree.pg.stubs.StubNfcCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StubNfcCard.CardIsoDep.class)
public class NfcCardReaderTest {

    @Test
    public void readsNumberExpiryAndSchemeOfVisaAndMastercard() {
        NfcCardReader reader = new NfcCardReader();

        // Visa answers GET PROCESSING OPTIONS with track 2 data, once its PDOL is filled.
        NfcCardResponse.EmvCard visa = reader.readCard(new StubNfcCard("4111111111111111", "08/29", false).tap()).getEmvCard();
        assertEquals("4111111111111111", visa.getCardNumber());
        assertEquals("08/29", visa.getExpireDate());
        assertEquals("Visa", visa.getType().getName());

        // Mastercard keeps the number and the expiry in separate records named by its AFL.
        NfcCardResponse.EmvCard mastercard = reader.readCard(new StubNfcCard("5500000000000004", "02/28", false).tap()).getEmvCard();
        assertEquals("5500000000000004", mastercard.getCardNumber());
        assertEquals("02/28", mastercard.getExpireDate());
        assertEquals("Mastercard", mastercard.getType().getName());
    }

    @Test
    public void refusedOrNonIsoDepCardGivesNoCard() {
        NfcCardReader reader = new NfcCardReader();

        // A card locked for contactless use refuses the PPSE select with 6A81.
        NfcCardResponse locked = reader.readCard(new StubNfcCard("4111111111111111", "08/29", true).tap());
        assertNotNull(locked);
        assertNull(locked.getEmvCard());

        Tag nfcA = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0L);
        assertNull(reader.readCard(nfcA));
    }
}
