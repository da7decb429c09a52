package com.cashfree.pg.core.hidden;

import android.content.Context;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.persistence.CFPersistence;

/**
 * Which checkout started the current payment, and the modes it enabled. It holds no Android
 * state, so it exists from class load and needs no initialisation.
 */
public class CFPaymentService {

    private static final CFPaymentService INSTANCE = new CFPaymentService();

    private boolean fromUI;
    private boolean seamlessUI;
    private String enableModes = "";

    private CFPaymentService() {
    }

    public static CFPaymentService getInstance() {
        return INSTANCE;
    }

    /**
     * True while the drop checkout runs a payment.
     */
    public void setFromUI(boolean fromUI) {
        this.fromUI = fromUI;
    }

    /**
     * True while the UPI intent checkout runs a payment.
     */
    public void setSeamlessUI(boolean seamlessUI) {
        this.seamlessUI = seamlessUI;
    }

    /**
     * Comma-joined CFPaymentModes names, e.g. "CARD,UPI".
     */
    public void setEnableModes(String enableModes) {
        this.enableModes = enableModes;
    }

    /**
     * Persists the payment's session, including the environment, which the verify path reads
     * back from CFPersistence. The context is not needed for that.
     */
    public void storePaymentData(Context context, CFPayment cfPayment) {
        CFSession session = cfPayment.getCfSession();
        CFPersistence persistence = CFPersistence.getInstance();
        persistence.storePaymentSessionID(session.getPaymentSessionID());
        persistence.storeOrderId(session.getOrderId());
        persistence.setEnvironment(session.getCFEnvironment());
    }
}
