/*
 * Checks the SDK's public builders under Robolectric: each build either yields an object whose
 * getters return what was set, or throws CFInvalidArgumentException carrying one specific
 * CFError's message. The fails helper runs a build lambda and compares that message. The session
 * helper supplies a valid SANDBOX session that the payment tests reuse. The card tests fill one
 * builder a field at a time, so the order of fails calls follows the order in which the build
 * reports missing fields. The last test splits a payment's source on dashes and rebuilds it on a
 * fresh payment.
 */
package com.cashfree.pg.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.card.CFCard;
import com.cashfree.pg.core.api.card.CFCardPayment;
import com.cashfree.pg.core.api.emicard.CFEMICard;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.netbanking.CFNetBanking;
import com.cashfree.pg.core.api.paylater.CFPayLater;
import com.cashfree.pg.core.api.qrcode.CFQRCodePayment;
import com.cashfree.pg.core.api.upi.CFUPI;
import com.cashfree.pg.core.api.upi.CFUPIPayment;
import com.cashfree.pg.core.api.utils.CFError;
import com.cashfree.pg.core.api.wallet.CFWallet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies working Android classes such as Color, which the theme test calls; plain
 * JVM unit tests get only stubs.
 */
@RunWith(RobolectricTestRunner.class)
public class BuildersTest {

    /**
     * Lets a lambda that throws the checked CFInvalidArgumentException stand in for a build call,
     * which Runnable or Supplier could not declare.
     */
    interface Build {
        Object run() throws CFInvalidArgumentException;
    }

    /** Asserts that the build fails with exactly the given error's message. */
    private static void fails(CFError error, Build build) {
        try {
            build.run();
            // Reached only when no exception was thrown; fail throws AssertionError, which the
            // catch below does not take, so the test fails.
            fail("expected " + error);
        } catch (CFInvalidArgumentException e) {
            // The error kind is told apart only by the text of the CFError's own exception.
            assertEquals(error.getException().getMessage(), e.getMessage());
        }
    }

    /**
     * A fully valid session; the payment builders below take it as their required session, and
     * order_1 and session_1 are read back from it.
     */
    static CFSession session() throws CFInvalidArgumentException {
        return new CFSession.CFSessionBuilder().setPaymentSessionID("session_1").setOrderId("order_1")
                .setEnvironment(CFSession.Environment.SANDBOX).build();
    }

    @Test
    public void upiPaymentIsBuiltFromASession() throws Exception {
        CFUPIPayment payment = new CFUPIPayment.CFUPIPaymentBuilder().setSession(session())
                .setCfUPI(new CFUPI.CFUPIBuilder().setMode(CFUPI.Mode.COLLECT).setUPIID("name@okbank").build()).build();
        assertEquals("order_1", payment.getCfSession().getOrderId());
        assertEquals("session_1", payment.getCfSession().getPaymentSessionID());
        assertEquals(CFUPI.Mode.COLLECT, payment.getCfUPI().getMode());
        // The description names the order id but not the payment session id.
        assertTrue(payment.getDescription().contains("order_1"));
        assertFalse(payment.getDescription().contains("session_1"));
    }

    @Test
    public void sessionNeedsAllThreeValues() {
        fails(CFError.PAYMENT_SESSION_ID_MISSING, () -> new CFSession.CFSessionBuilder().setOrderId("o")
                .setEnvironment(CFSession.Environment.PRODUCTION).build());
        // An order id of a single space counts as missing, so the builder rejects blank text as
        // well as null.
        fails(CFError.ORDER_ID_MISSING, () -> new CFSession.CFSessionBuilder().setPaymentSessionID("s")
                .setOrderId(" ").setEnvironment(CFSession.Environment.PRODUCTION).build());
        fails(CFError.ENVIRONMENT_MISSING, () -> new CFSession.CFSessionBuilder().setPaymentSessionID("s")
                .setOrderId("o").build());
    }

    @Test
    public void themeDefaultsParseAndEachColourIsChecked() throws Exception {
        CFTheme theme = new CFTheme.CFThemeBuilder().build();
        // Every default colour must be one Color.parseColor accepts; otherwise it throws
        // IllegalArgumentException and the test fails.
        for (String colour : new String[]{theme.getPrimaryTextColor(), theme.getSecondaryTextColor(),
                theme.getBackgroundColor(), theme.getNavigationBarBackgroundColor(), theme.getNavigationBarTextColor(),
                theme.getButtonBackgroundColor(), theme.getButtonTextColor()}) {
            Color.parseColor(colour);
        }
        // An eight-digit #AARRGGBB value is accepted and returned exactly as given.
        assertEquals("#80112233", new CFTheme.CFThemeBuilder().setButtonTextColor("#80112233").build().getButtonTextColor());
        // Rejected inputs are null, five hex digits, empty text, a word, non-hex digits, a missing
        // # and the three-digit short form, each reported with that colour's own error.
        fails(CFError.INVALID_PRIMARY_COLOR, () -> new CFTheme.CFThemeBuilder().setPrimaryTextColor(null).build());
        fails(CFError.INVALID_SECONDARY_COLOR, () -> new CFTheme.CFThemeBuilder().setSecondaryTextColor("#12345").build());
        fails(CFError.INVALID_BACKGROUND_COLOR, () -> new CFTheme.CFThemeBuilder().setBackgroundColor("").build());
        fails(CFError.INVALID_NAVIGATION_BAR_BACKGROUND_COLOR,
              () -> new CFTheme.CFThemeBuilder().setNavigationBarBackgroundColor("blue-ish").build());
        fails(CFError.INVALID_NAVIGATION_BAR_TEXT_COLOR, () -> new CFTheme.CFThemeBuilder().setNavigationBarTextColor("#GG0000").build());
        fails(CFError.INVALID_BUTTON_BACKGROUND_COLOR, () -> new CFTheme.CFThemeBuilder().setButtonBackgroundColor("FFFFFF").build());
        fails(CFError.INVALID_BUTTON_TEXT_COLOR, () -> new CFTheme.CFThemeBuilder().setButtonTextColor("#FFF").build());
    }

    @Test
    public void paymentBuildersNeedSessionAndInstrument() throws Exception {
        fails(CFError.SESSION_OBJECT_MISSING, () -> new CFQRCodePayment.CFQRCodePaymentBuilder().build());
        // A card payment with a valid card still fails when no session was set.
        fails(CFError.SESSION_OBJECT_MISSING, () -> new CFCardPayment.CFCardPaymentBuilder()
                .setCard(new CFCard.CFCardBuilder().setInstrumentId("i").setCVV("123").build()).build());
        fails(CFError.CARD_OBJECT_MISSING, () -> new CFCardPayment.CFCardPaymentBuilder().setSession(session()).build());
        fails(CFError.UPI_OBJECT_MISSING, () -> new CFUPIPayment.CFUPIPaymentBuilder().setSession(session()).build());
        fails(CFError.UPI_MODE_MISSING, () -> new CFUPI.CFUPIBuilder().setUPIID("a@b").build());
        fails(CFError.UPI_ID_MISSING, () -> new CFUPI.CFUPIBuilder().setMode(CFUPI.Mode.INTENT).build());
        // A netbanking builder with no bank code set reports the code as invalid, not as missing.
        fails(CFError.BANK_CODE_INVALID, () -> new CFNetBanking.CFNetBankingBuilder().build());
        assertEquals(3021, new CFNetBanking.CFNetBankingBuilder().setBankCode(3021).build().getBankCode());
        // A wallet needs a provider even with a phone, and pay later needs a phone even with a
        // provider.
        fails(CFError.PROVIDER_MISSING, () -> new CFWallet.CFWalletBuilder().setPhone("9999999999").build());
        fails(CFError.PHONE_MISSING, () -> new CFPayLater.CFPayLaterBuilder().setProvider("simpl").build());
    }

    @Test
    public void savedCardNeedsOnlyInstrumentAndCvvNewCardNeedsAll() throws Exception {
        CFCard saved = new CFCard.CFCardBuilder().setInstrumentId("instr_1").setCVV("123").build();
        assertEquals("instr_1", saved.getInstrumentId());
        // Saving card details is off when it was never asked for.
        assertFalse(new CFCardPayment.CFCardPaymentBuilder().setSession(session()).setCard(saved).build().isSaveCardDetail());
        fails(CFError.CARD_CVV_MISSING, () -> new CFCard.CFCardBuilder().setInstrumentId("instr_1").build());
        // One builder is filled step by step, CVV first, then name, number, expiry month and year,
        // so each fails call shows the next field the build demands.
        CFCard.CFCardBuilder card = new CFCard.CFCardBuilder().setCVV("123");
        fails(CFError.CARD_HOLDER_NAME_MISSING, card::build);
        card.setCardHolderName("Jane Doe");
        fails(CFError.CARD_NUMBER_MISSING, card::build);
        card.setCardNumber("4111111111111111");
        fails(CFError.CARD_EXPIRY_MONTH_MISSING, card::build);
        card.setCardExpiryMonth("07");
        fails(CFError.CARD_EXPIRY_YEAR_MISSING, card::build);
        // With every field present the build succeeds, and a card entered by number has no
        // instrument id.
        assertNull(card.setCardExpiryYear("30").build().getInstrumentId());

        // The EMI card starts with every card field but CVV, then needs CVV, a bank name and a
        // tenure; with no tenure set the error is EMI_TENURE_INVALID.
        CFEMICard.CFEMICardBuilder emi = new CFEMICard.CFEMICardBuilder().setCardHolderName("Jane Doe")
                .setCardNumber("4111111111111111").setCardExpiryMonth("07").setCardExpiryYear("30");
        fails(CFError.CARD_CVV_MISSING, emi::build);
        emi.setCVV("123");
        fails(CFError.EMI_BANK_NAME_MISSING, emi::build);
        emi.setBankName("hdfc");
        fails(CFError.EMI_TENURE_INVALID, emi::build);
        assertEquals(6, emi.setEMITenure(6).build().getEMITenure());
    }

    @Test
    public void sourceReadsBackAsTheUiParsesIt() throws Exception {
        CFPayment payment = new CFQRCodePayment.CFQRCodePaymentBuilder().setSession(session()).build();
        // withVersion attaches a version to the flavour and the framework, and getSource joins
        // them with the browser version using dashes.
        payment.setCfSDKFlavour(CFPayment.CFSDKFlavour.INTENT.withVersion("1.2.3"));
        payment.setCfsdkFramework(CFPayment.CFSDKFramework.ANDROID.withVersion("4.5"));
        payment.withBrowserVersion("99");
        String source = payment.getSource();
        // Of the eight parts, index 0 is the framework, 1 the flavour, 2 the flavour version, 3
        // the framework version and 7 the browser version, as the copy below reads them.
        String[] p = source.split("-");
        assertEquals(8, p.length);
        assertEquals("4.5", p[3]);
        assertEquals("99", p[7]);

        // Rebuilt the way the checkout copies the source onto a new payment.
        CFPayment copy = new CFQRCodePayment.CFQRCodePaymentBuilder().setSession(session()).build();
        // Rebuilding from parts 0 to 3 and 7 must give back the same source, so fromString has to
        // accept the text that each enum writes.
        copy.setCfSDKFlavour(CFPayment.CFSDKFlavour.fromString(p[1]).withVersion(p[2]));
        copy.setCfsdkFramework(CFPayment.CFSDKFramework.fromString(p[0]).withVersion(p[3]));
        copy.withBrowserVersion(p[7]);
        assertEquals(source, copy.getSource());

        // A fresh payment already has eight parts, and withVersion left the shared constant alone.
        CFPayment fresh = new CFQRCodePayment.CFQRCodePaymentBuilder().setSession(session()).build();
        String[] f = fresh.getSource().split("-");
        assertEquals(8, f.length);
        // A fresh payment defaults to the DROP flavour.
        assertSame(CFPayment.CFSDKFlavour.DROP, CFPayment.CFSDKFlavour.fromString(f[1]));
        fresh.setCfSDKFlavour(CFPayment.CFSDKFlavour.INTENT);
        // After INTENT.withVersion("1.2.3") was used above, plain INTENT still reports the build's
        // own version, so withVersion did not change the shared constant.
        assertEquals(BuildConfig.VERSION_NAME, fresh.getSource().split("-")[2]);
        // An unknown framework name throws IllegalArgumentException rather than falling back to a
        // default.
        try {
            CFPayment.CFSDKFramework.fromString("nosuch");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
