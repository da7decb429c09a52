/*
 * Checks the core's stateless helpers one at a time: the error factories and their codes, request
 * ids, card type by prefix, card number formatting with cursor, MM/YY expiry, UPI id validation,
 * and posting work to the UI thread.
 */
package com.cashfree.pg.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.api.utils.ThreadUtil;
import com.cashfree.pg.core.hidden.utils.CardType;
import com.cashfree.pg.core.hidden.utils.CardUtil;
import com.cashfree.pg.core.hidden.utils.ValidationUtil;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void errorFactoriesGiveTheCodesTheCheckoutMatches() throws Exception {
        // The factories return JSON, and getResponseFromError reads it into a CFErrorResponse;
        // each code is the one the checkout matches on.
        CFErrorResponse cancelled = CFUtil.getResponseFromError(CFUtil.getCancelledResponse());
        assertEquals("action_cancelled", cancelled.getCode());
        assertEquals("FAILED", cancelled.getStatus());
        CFErrorResponse failed = CFUtil.getResponseFromError(CFUtil.getFailedResponse("UPI is not enabled for this order."));
        assertEquals("UPI is not enabled for this order.", failed.getMessage());
        assertEquals("payment_failed", failed.getCode());
        assertEquals("order_expired", CFUtil.getResponseFromError(CFUtil.getExpiredResponse()).getCode());
        assertEquals("order_id_mismatch", CFUtil.getResponseFromError(CFUtil.getOrderIDMismatch()).getCode());
        // The message starts with the mode name that was passed in.
        assertTrue(CFUtil.getErrorForNoPaymentMode("EMI").getMessage().startsWith("EMI "));

        // A backend error is read the same way; missing keys give "" rather than null.
        CFErrorResponse backend = CFUtil.getResponseFromError(new JSONObject("{\"code\":\"upi_id_invalid\"}"));
        assertEquals("upi_id_invalid", backend.getCode());
        assertEquals("", backend.getMessage());

        // A request id depends only on the session and environment: the same pair gives the same
        // id, and a different environment gives a different one.
        assertEquals(CFUtil.getRequestId("s1", "SANDBOX"), CFUtil.getRequestId("s1", "SANDBOX"));
        assertNotEquals(CFUtil.getRequestId("s1", "SANDBOX"), CFUtil.getRequestId("s1", "PRODUCTION"));
    }

    @Test
    public void cardTypesByPrefix() {
        // A short prefix is enough to detect the type, and spaces in it are allowed.
        assertEquals(CardType.VISA, CardUtil.getCardType("4111 11"));
        assertEquals(CardType.MASTERCARD, CardUtil.getCardType("2221"));
        assertEquals(CardType.AMEX, CardUtil.getCardType("3782 822463 10005"));
        assertEquals(CardType.DINERSCLUB, CardUtil.getCardType("3056"));
        assertEquals(CardType.RUPAY, CardUtil.getCardType("6082"));
        // An empty number is UNKNOWN, which has no front image, unlike VISA.
        assertEquals(CardType.UNKNOWN, CardUtil.getCardType(""));
        assertNull(CardType.UNKNOWN.getFrontResource());
        assertNotNull(CardType.VISA.getFrontResource());
        // Sanitising removes both dashes and spaces.
        assertEquals("4111111111111111", CardUtil.getCardNumberSanitised("4111-1111 1111 1111"));
    }

    @Test
    public void formattingIsIdempotentAndKeepsTheCursor() {
        // Five digits with the cursor at the end: a space goes in after the fourth digit, so the
        // cursor moves from 5 to 6.
        CardUtil.CardFormatResult r = CardUtil.getCardNumberFormatted("41111", 5);
        assertTrue(r.isUpdated());
        assertEquals("4111 1", r.getFormattedNumber());
        assertEquals(6, r.getCursorPosition());
        // Input that is already formatted is reported as not updated.
        assertFalse(CardUtil.getCardNumberFormatted("4111 1", 6).isUpdated());

        // Amex groups 4-6-5 and stops at 15 digits; the cursor after the 4th digit stays there.
        r = CardUtil.getCardNumberFormatted("3782822463100059", 4);
        assertEquals("3782 822463 10005", r.getFormattedNumber());
        assertEquals(4, r.getCursorPosition());
        assertFalse(CardUtil.getCardNumberFormatted(r.getFormattedNumber(), 4).isUpdated());

        // Deleting the space merges the groups; formatting puts it back. No selection reads as 0.
        assertEquals("4111 1111", CardUtil.getCardNumberFormatted("41111111", 4).getFormattedNumber());
        assertEquals(0, CardUtil.getCardNumberFormatted("4111 1", -1).getCursorPosition());
        // A trailing space with no digit after it is dropped.
        assertEquals("4111", CardUtil.getCardNumberFormatted("4111 ", 5).getFormattedNumber());
    }

    @Test
    public void expiryMustBeAMonthNotInThePast() {
        Calendar now = Calendar.getInstance();
        int yy = now.get(Calendar.YEAR) % 100;
        // Calendar months start at 0, hence the +1; %02d pads, so March gives "03".
        String mm = String.format("%02d", now.get(Calendar.MONTH) + 1);
        // The current month still counts as valid, and January of next year is valid.
        assertTrue(CardUtil.isValidDateInMMYY(mm + "/" + yy));
        assertTrue(CardUtil.isValidDateInMMYY("01/" + (yy + 1)));
        // A month already in the past is rejected, and so are months 13 and 00.
        assertFalse(CardUtil.isValidDateInMMYY("12/20"));
        assertFalse(CardUtil.isValidDateInMMYY("13/" + (yy + 1)));
        assertFalse(CardUtil.isValidDateInMMYY("00/" + (yy + 1)));
        // With yy of 25 this gives "1/260": a one-digit month with a three-digit year is rejected.
        assertFalse(CardUtil.isValidDateInMMYY("1/" + (yy + 1) + "0"));
    }

    @Test
    public void upiIdIsNameAtHandle() {
        // The name before the single @ may contain dots and hyphens. A missing or empty handle, a
        // space in the handle, a second @, or null all give false.
        assertTrue(ValidationUtil.isUpiVpaValid("jane.doe-1@okbank"));
        assertFalse(ValidationUtil.isUpiVpaValid("jane.doe"));
        assertFalse(ValidationUtil.isUpiVpaValid("jane@"));
        assertFalse(ValidationUtil.isUpiVpaValid("jane@ok bank"));
        assertFalse(ValidationUtil.isUpiVpaValid("a@b@c"));
        assertFalse(ValidationUtil.isUpiVpaValid(null));
    }

    @Test
    public void uiThreadTasksArePostedNotRunInline() {
        boolean[] ran = {false};
        // The task is posted to the main looper, not run at once, even though the test itself runs
        // on that thread.
        ThreadUtil.runOnUIThread(() -> ran[0] = true);
        assertFalse(ran[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran[0]);
    }
}
