/*
 * Checks that CFPersistence, initialised against the Robolectric application before each test,
 * keeps a payment attempt field by field, the session's environment and id, the transaction id and
 * status, and a stable user id.
 */
package com.cashfree.pg.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.qrcode.CFQRCodePayment;
import com.cashfree.pg.core.api.state.PaymentMode;
import com.cashfree.pg.core.api.state.TxnState;
import com.cashfree.pg.core.api.ui.PaymentInitiationData;
import com.cashfree.pg.core.hidden.CFPaymentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    @Before
    public void setUp() {
        CFPersistence.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void attemptSurvivesANewInstance() {
        // Nothing has been stored yet, so there is no attempt.
        assertNull(CFPersistence.getInstance().getPaymentInitiationData());
        PaymentInitiationData data = new PaymentInitiationData(PaymentMode.PAY_LATER);
        data.setName("Simpl");
        data.setId("simpl");
        data.setCode(42);
        data.setPhoneNo("9999999999");
        data.setImageURL("https://example.com/simpl.png");
        data.setImageRawData("iVBORw0KGgo=");
        data.setSaveMethod(true);
        // Every field is filled, including the int code and the boolean, so the read-back below
        // covers each type.
        CFPersistence.getInstance().setPaymentInitiationData(data);

        // Initialising again before reading checks that the attempt survives a new instance.
        CFPersistence.initialize(RuntimeEnvironment.getApplication());
        PaymentInitiationData read = CFPersistence.getInstance().getPaymentInitiationData();
        assertEquals(PaymentMode.PAY_LATER, read.getPaymentMode());
        assertEquals("Simpl", read.getName());
        assertEquals("simpl", read.getId());
        assertEquals(42, read.getCode());
        assertEquals("9999999999", read.getPhoneNo());
        assertEquals("https://example.com/simpl.png", read.getImageURL());
        assertEquals("iVBORw0KGgo=", read.getImageRawData());
        assertTrue(read.isSaveMethod());

        // Unset fields come back unset, not as the text "null".
        CFPersistence.getInstance().setPaymentInitiationData(new PaymentInitiationData(PaymentMode.QR_CODE));
        read = CFPersistence.getInstance().getPaymentInitiationData();
        assertNull(read.getId());
        assertNull(read.getName());
        assertEquals(false, read.isSaveMethod());
    }

    @Test
    public void sessionEnvironmentStatusAndUser() throws Exception {
        CFPersistence persistence = CFPersistence.getInstance();
        // Environment and status are null until something stores them.
        assertNull(persistence.getEnvironment());
        assertNull(persistence.getStatus());
        CFSession session = new CFSession.CFSessionBuilder().setPaymentSessionID("session_9").setOrderId("order_9")
                .setEnvironment(CFSession.Environment.PRODUCTION).build();
        // storePaymentData takes the environment and the payment session id from the payment's
        // session.
        CFPaymentService.getInstance().storePaymentData(RuntimeEnvironment.getApplication(),
                new CFQRCodePayment.CFQRCodePaymentBuilder().setSession(session).build());
        assertEquals(CFSession.Environment.PRODUCTION, persistence.getEnvironment());
        assertEquals("session_9", persistence.getPaymentSessionID());

        // Clearing the transaction keeps its status, which quick checkout reads afterwards.
        persistence.storeTxnID("txn_1");
        persistence.setStatus(TxnState.SUCCESS);
        persistence.clearTxnID();
        // A cleared transaction id reads back as an empty string, not null.
        assertEquals("", persistence.getTxnID());
        assertEquals(TxnState.SUCCESS, persistence.getStatus());

        String user = persistence.getUserID();
        // The user id has 36 characters, and the second read returns the same value, so it is made
        // once and kept.
        assertEquals(36, user.length());
        assertEquals(user, persistence.getUserID());
    }
}
