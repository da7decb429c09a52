/*
 * Runs each payment flow of the core end to end under Robolectric against a BackendStub that setUp
 * starts fresh before every test. setUp also initialises CFPersistence, builds a resumed
 * CheckoutActivity and registers one Recorder as both the checkout and the QR callback of the
 * singleton service. Each test creates orders through the stub, then hands a payment to doPayment,
 * or to a ConfigRepo or PaymentVerificationDAO built on the shared single-thread executor and a
 * connectivity supplier. Results are read back in arrival order through Recorder.next, launched
 * pages through nextStarted and backend state through status. Results may come from another thread
 * or as main-looper posts, so every wait goes through await, which pumps the main looper.
 */
package com.cashfree.pg.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Looper;

import com.cashfree.pg.core.api.CFCorePaymentGatewayService;
import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.callback.CFCheckoutResponseCallback;
import com.cashfree.pg.core.api.callback.CFQRCallback;
import com.cashfree.pg.core.api.card.CFCard;
import com.cashfree.pg.core.api.card.CFCardPayment;
import com.cashfree.pg.core.api.card.vault.DeleteSavedCardResponse;
import com.cashfree.pg.core.api.card.vault.SavedCardsResponse;
import com.cashfree.pg.core.api.emicard.CFEMICard;
import com.cashfree.pg.core.api.emicard.CFEMICardPayment;
import com.cashfree.pg.core.api.netbanking.CFNetBanking;
import com.cashfree.pg.core.api.netbanking.CFNetBankingPayment;
import com.cashfree.pg.core.api.paylater.CFPayLater;
import com.cashfree.pg.core.api.paylater.CFPayLaterPayment;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.qrcode.CFQRCodePayment;
import com.cashfree.pg.core.api.state.TxnState;
import com.cashfree.pg.core.api.ui.dialog.PVBottomSheetDialog;
import com.cashfree.pg.core.api.upi.CFUPI;
import com.cashfree.pg.core.api.upi.CFUPIPayment;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFQRUtil;
import com.cashfree.pg.core.api.wallet.CFWallet;
import com.cashfree.pg.core.api.wallet.CFWalletPayment;
import com.cashfree.pg.core.hidden.dao.PaymentVerificationDAO;
import com.cashfree.pg.core.hidden.network.IConfigResponseListener;
import com.cashfree.pg.core.hidden.network.ISavedCardDeleteResponseListener;
import com.cashfree.pg.core.hidden.network.ISavedCardsResponseListener;
import com.cashfree.pg.core.hidden.network.response.models.ConfigResponse;
import com.cashfree.pg.core.hidden.network.response.models.config.PaymentModes;
import com.cashfree.pg.core.hidden.network.response.models.config.Scheme;
import com.cashfree.pg.core.hidden.repo.ConfigRepo;
import com.cashfree.pg.core.hidden.utils.OrderStatus;
import com.cashfree.pg.stubs.BackendStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Each flow of the core against the backend stand-in, as the checkout activity drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentFlowsTest {

    /**
     * Used as the customer phone of the default order and as the wallet and pay-later phone; the
     * config test expects it back as the customer's phone.
     */
    private static final String PHONE = "9999999999";

    /** The activity a checkout passes to doPayment; it is the verification listener. */
    public static class CheckoutActivity extends Activity implements PVBottomSheetDialog.PaymentVerificationListener {
        /**
         * Copy-on-write because sheet callbacks append while the test thread polls it through
         * await; the collect test checks its size to prove that each sheet adds exactly one entry.
         */
        final List<String> outcomes = new CopyOnWriteArrayList<>();

        /**
         * The order id is kept in the entry so the test can tell which session's sheet verified.
         */
        public void onPVVerified(String orderId) { outcomes.add("verified " + orderId); }
        public void onPVFailed() { outcomes.add("failed"); }
        public void onPVCancelled() { outcomes.add("cancelled"); }
    }

    /** Every listener of the core at once; each call adds what it got. */
    static class Recorder implements IConfigResponseListener, ISavedCardsResponseListener, ISavedCardDeleteResponseListener,
            PaymentVerificationDAO.OrderStatusResponseListener, PaymentVerificationDAO.PollingListener,
            CFCheckoutResponseCallback, CFQRCallback {
        /**
         * A FIFO queue consumed by next. Tests that expect no callback assert it is still empty at
         * the end, so any stray result fails them.
         */
        final List<Object> results = new CopyOnWriteArrayList<>();

        public void onSuccess(ConfigResponse response) { results.add(response); }
        public void onSuccess(SavedCardsResponse response) { results.add(response); }
        public void onSuccess(DeleteSavedCardResponse response) { results.add(response); }
        /**
         * A null error is recorded as "no network", which is what the config test expects from a
         * repo whose connectivity supplier returns false.
         */
        public void onFailure(CFErrorResponse error) { results.add(error == null ? "no network" : error); }
        public void onOrderStatus(OrderStatus status) { results.add(status); }
        /**
         * The order-status test expects this marker both when the DAO is offline and when the
         * session is unknown.
         */
        public void onOrderStatusFailure() { results.add("status failure"); }
        /**
         * complete, pending and fail are recorded as plain strings so the recon test can compare
         * them directly.
         */
        public void onComplete() { results.add("complete"); }
        public void onPending() { results.add("pending"); }
        public void onFail() { results.add("fail"); }
        public void onPaymentVerify(String orderID) { results.add("verify"); }
        /**
         * The error object itself is queued and the order id is dropped; the refusal test reads
         * its code.
         */
        public void onPaymentFailure(CFErrorResponse error, String orderID) { results.add(error); }
        /**
         * The raw Base64 text is queued; the QR test decodes it with CFQRUtil.
         */
        public void onQRFetched(String base64) { results.add(base64); }

        /**
         * Waits until at least one result is queued, then removes the oldest. The cast is
         * unchecked, so a wrong type argument fails with ClassCastException at the caller's
         * assignment, not here; an empty queue fails inside await after its time limit.
         */
        @SuppressWarnings("unchecked")
        <T> T next() throws InterruptedException {
            await(() -> !results.isEmpty());
            return (T) results.remove(0);
        }
    }

    /**
     * Replaced in setUp before every test, so orders and vaults are new each time.
     */
    private BackendStub stub;
    private CheckoutActivity activity;
    /**
     * JUnit builds a new test instance per method, so each test gets its own Recorder; setUp
     * re-registers it on the singleton service so callbacks reach this test's queue.
     */
    private final Recorder recorder = new Recorder();
    /**
     * One worker thread, so repo and DAO tasks run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        stub = BackendStub.start();
        // Initialised before any payment, because doPayment records the environment and the
        // transaction id in CFPersistence.
        CFPersistence.initialize(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume, so it can launch pages and
        // show the verification sheet.
        activity = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
        CFCorePaymentGatewayService.getInstance().setCheckoutCallback(recorder);
        CFCorePaymentGatewayService.getInstance().setQRCallback(recorder);
    }

    /**
     * Runs main-looper posts until done holds, for up to ten seconds. Robolectric turns
     * Thread.sleep into a clock jump, so the wait is a latch's.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Nothing counts this latch down, so each await below always times out and acts as a real
        // 25 ms pause.
        CountDownLatch never = new CountDownLatch(1);
        // 400 rounds of 25 ms give the ten-second limit; the loop ends early as soon as done
        // holds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            // Runs every task due on the main looper, so callbacks posted there run on the test
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
            never.await(25, TimeUnit.MILLISECONDS);
        }
        // Turns a timeout into an assertion failure instead of letting the test continue.
        assertTrue(done.getAsBoolean());
    }

    private CFSession session(String order) throws Exception {
        // org.json accepts the unquoted keys and single-quoted strings that the callers write. The
        // stub returns the new order's id and payment session id.
        BackendStub.Order created = stub.createOrder(new JSONObject(order));
        // Every session built here is SANDBOX; the page test compares this with the environment
        // stored in persistence.
        return new CFSession.CFSessionBuilder().setPaymentSessionID(created.paymentSessionId)
                .setOrderId(created.orderId).setEnvironment(CFSession.Environment.SANDBOX).build();
    }

    private CFSession session() throws Exception {
        // The default order of 5000 is what the UPI intent test expects to see as "5000.00" in the
        // link.
        return session("{order_amount: 5000, customer_phone: '" + PHONE + "'}");
    }

    private String status(CFSession session) {
        // Reads the order's status on the stub side; tests also overwrite this field directly to
        // simulate a backend change.
        return stub.order(session.getOrderId()).status;
    }

    private Intent nextStarted() throws InterruptedException {
        // Waits until Robolectric has recorded a launch, then pops it, so each call returns the
        // next launch. An intent left unread would be returned to a later caller instead.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Returns the builder unbuilt so callers can pass it to cardPayment or change it first; the
     * expiry and CVV are fixed.
     */
    private static CFCard.CFCardBuilder card(String number, String name) {
        return new CFCard.CFCardBuilder().setCardNumber(number).setCardHolderName(name).setCardExpiryMonth("12")
                .setCardExpiryYear("30").setCVV("123");
    }

    /**
     * For INTENT mode the tests put the target app's package name here instead of a UPI id; the
     * intent test expects it as the launched package.
     */
    private static CFUPIPayment upi(CFSession session, CFUPI.Mode mode, String id) throws Exception {
        return new CFUPIPayment.CFUPIPaymentBuilder().setSession(session)
                .setCfUPI(new CFUPI.CFUPIBuilder().setMode(mode).setUPIID(id).build()).build();
    }

    /**
     * The provider is fixed; only the phone varies, because the refusal test uses a phone the stub
     * rejects.
     */
    private static CFPayLaterPayment payLater(CFSession session, String phone) throws Exception {
        return new CFPayLaterPayment.CFPayLaterPaymentBuilder().setSession(session)
                .setCfPayLater(new CFPayLater.CFPayLaterBuilder().setProvider("simpl").setPhone(phone).build()).build();
    }

    /**
     * With save set, the payment also vaults the card for the order's customer, which the
     * saved-card test relies on.
     */
    private static CFCardPayment cardPayment(CFSession session, CFCard.CFCardBuilder card, boolean save) throws Exception {
        return new CFCardPayment.CFCardPaymentBuilder().setSession(session).setCard(card.build()).setSaveCardDetail(save).build();
    }

    @Test
    public void configOffersTheOrdersModesForItsAmount() throws Exception {
        CFSession session = session("{order_amount: 20000, customer_id: 'c1', customer_phone: '" + PHONE
                + "', payment_methods: 'upi,card,paylater,emi'}");
        CFPayment payment = new CFQRCodePayment.CFQRCodePaymentBuilder().setSession(session).build();
        // A supplier that returns true means the repo sees a network and goes to the stub.
        ConfigRepo repo = new ConfigRepo(executor, () -> true);
        // Limits which modes the repo asks for; the second request below, with "UPI" alone, shows
        // the limit applied.
        repo.setPaymentModes("CARD,UPI,NB,PAY_LATER,EMI");
        repo.getConfigData(payment, recorder);
        ConfigResponse config = recorder.next();
        assertEquals(session.getOrderId(), config.getOrderDetails().getOrderId());
        assertEquals(20000, config.getOrderDetails().getOrderAmount(), 0);
        assertEquals(PHONE, config.getCustomerDetails().getPhone());
        assertFalse(config.getMerchantInfo().getMerchantName().isEmpty());
        assertTrue(config.getFeatureConfig().getCFFeaturesConfig().isFetchSavedCardEnabled());
        PaymentModes modes = config.getPaymentModes();
        assertTrue(modes.getCard().contains("visa") && modes.isUPICollectEnable() && modes.isUPIQRModeEnable());
        // Net banking and wallets come back empty even though the repo asked for them, because the
        // order's payment_methods leave them out.
        assertTrue(modes.getNetBanking().isEmpty() && modes.getWallet().isEmpty());
        // LazyPay takes at most 10000.
        assertEquals(2, modes.getPayLater().size());
        Scheme plan = modes.getEMI().get(0).getSchemes().get(0);
        // A plan's total equals its monthly amount times its months within a paisa; for example,
        // six months of 3500 give 21000, which also clears the check on the next line.
        assertEquals(plan.getEmiAmount() * plan.getMonths(), plan.getTotalAmount(), 0.01);
        // The total must exceed the 20000 principal, so each plan costs more than paying at once.
        assertTrue(plan.getTotalAmount() > 20000);

        repo.setPaymentModes("UPI");
        repo.getConfigData(payment, recorder);
        modes = recorder.<ConfigResponse>next().getPaymentModes();
        assertTrue(modes.getCard().isEmpty() && modes.getEMI().isEmpty() && !modes.getUpi().isEmpty());

        // A supplier that returns false makes the repo report failure with no error object.
        new ConfigRepo(executor, () -> false).getConfigData(payment, recorder);
        assertEquals("no network", recorder.next());
    }

    @Test
    public void pagePaymentsOpenTheBackendsPageWithoutCallback() throws Exception {
        // Each round makes a new order and uses one of the five page-based modes: net banking,
        // wallet, pay later, card, then EMI card.
        for (int i = 0; i < 5; i++) {
            CFSession session = session();
            CFPayment payment = i == 0 ? new CFNetBankingPayment.CFNetBankingPaymentBuilder().setSession(session)
                    .setCfNetBanking(new CFNetBanking.CFNetBankingBuilder().setBankCode(3044).build()).build()
                    : i == 1 ? new CFWalletPayment.CFWalletPaymentBuilder().setSession(session)
                    .setCfWallet(new CFWallet.CFWalletBuilder().setProvider("phonepe").setPhone(PHONE).build()).build()
                    : i == 2 ? payLater(session, PHONE)
                    : i == 3 ? cardPayment(session, card("4111 1111 1111 1111", "Jane Doe"), false)
                    : new CFEMICardPayment.CFEMICardPaymentBuilder().setSession(session).setCard(new CFEMICard.CFEMICardBuilder()
                    .setCardNumber("5555555555554444").setCardHolderName("Jane Doe").setCardExpiryMonth("12")
                    .setCardExpiryYear("30").setCVV("123").setBankName("hdfc").setEMITenure(6).build()).build();
            CFCorePaymentGatewayService.getInstance().doPayment(activity, payment);
            Intent intent = nextStarted();
            // The page opens as a VIEW intent with no package set, so any app that handles the
            // link may open it.
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getDataString().startsWith("https://sandbox.cashfree.com/pg/view/pay/txn_"));
            assertNull(intent.getPackage());
            // By the time the page intent has been launched, the stub already reports the order as
            // PAID.
            assertEquals("PAID", status(session));
            // doPayment records the session's environment and a txn_ transaction id in
            // persistence.
            assertEquals(session.getCFEnvironment(), CFPersistence.getInstance().getEnvironment());
            assertTrue(CFPersistence.getInstance().getTxnID().startsWith("txn_"));
        }
        // None of the five flows produced a callback; the result is left to the page.
        assertTrue(recorder.results.isEmpty());
    }

    @Test
    public void refusedPaymentsFailWithTheCodeTheCheckoutHandles() throws Exception {
        // This session was never created on the stub, so the stub answers session_not_found.
        CFSession unknown = new CFSession.CFSessionBuilder().setPaymentSessionID("session_unknown").setOrderId("order_x")
                .setEnvironment(CFSession.Environment.SANDBOX).build();
        // Each case pairs the code the stub answers with a payment that it refuses.
        List<Object[]> cases = Arrays.asList(
                new Object[]{"upi_id_invalid", upi(session(), CFUPI.Mode.COLLECT, "not-a-vpa")},
                new Object[]{"card_number_invalid", cardPayment(session(), card("4111111111111112", "Jane Doe"), false)},
                new Object[]{"card_not_supported", cardPayment(session(), card("30569309025904", "Jane Doe"), false)},
                new Object[]{"card_holder_name_invalid", cardPayment(session(), card("4111111111111111", "R2-D2"), false)},
                new Object[]{"phone_ineligible", payLater(session(), "8888888888")},
                new Object[]{"session_not_found", payLater(unknown, PHONE)});
        for (Object[] refused : cases) {
            // Setting SUCCESS before each case makes the FAILED check below prove that this
            // refusal set the status.
            CFPersistence.getInstance().setStatus(TxnState.SUCCESS);
            CFPayment payment = (CFPayment) refused[1];
            CFCorePaymentGatewayService.getInstance().doPayment(activity, payment);
            assertEquals(refused[0], recorder.<CFErrorResponse>next().getCode());
            assertEquals(TxnState.FAILED, CFPersistence.getInstance().getStatus());
            // The refused order stays ACTIVE on the stub; the unknown session is skipped because
            // the stub has no order for it.
            if (payment.getCfSession() != unknown) assertEquals("ACTIVE", status(payment.getCfSession()));
        }

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, doPayment reports payment_failed with a non-empty message.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CFCorePaymentGatewayService.getInstance().doPayment(activity, payLater(session(), PHONE));
        CFErrorResponse offline = recorder.next();
        assertEquals("payment_failed", offline.getCode());
        assertFalse(offline.getMessage().isEmpty());
    }

    @Test
    public void qrCodeIsDeliveredAndReconFollowsTheOrder() throws Exception {
        CFSession session = session();
        CFCorePaymentGatewayService.getInstance().doPayment(activity, new CFQRCodePayment.CFQRCodePaymentBuilder().setSession(session).build());
        // The QR callback receives Base64 image text, which must decode to a bitmap.
        String qr = recorder.next();
        assertNotNull(CFQRUtil.getBitmapFromBase64Icon(qr));

        PaymentVerificationDAO dao = new PaymentVerificationDAO(executor, () -> true);
        // startRecon only builds the timer; nothing polls until start is called.
        dao.startRecon(session, 5, recorder).start();
        // The order paid through QR is reported complete, and the status is stored as SUCCESS.
        assertEquals("complete", recorder.next());
        assertEquals(TxnState.SUCCESS, CFPersistence.getInstance().getStatus());

        CFSession active = session();
        CountDownTimer timer = dao.startRecon(active, 5, recorder);
        timer.start();
        // A still-active order gives pending.
        assertEquals("pending", recorder.next());
        // Cancelling stops this timer before the order changes, so the next recorded result comes
        // from the new recon.
        timer.cancel();
        stub.order(active.getOrderId()).status = "EXPIRED";
        dao.startRecon(active, 5, recorder).start();
        // After the stub marks the order EXPIRED, a new recon reports fail and stores FAILED.
        assertEquals("fail", recorder.next());
        assertEquals(TxnState.FAILED, CFPersistence.getInstance().getStatus());
    }

    @Test
    public void upiIntentOpensTheChosenAppWithTheBackendsLink() throws Exception {
        CFCorePaymentGatewayService.getInstance().doPayment(activity, upi(session(), CFUPI.Mode.INTENT, "com.phonepe.app"));
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Unlike the page flows, the intent targets the chosen app's package.
        assertEquals("com.phonepe.app", intent.getPackage());
        Uri link = intent.getData();
        assertEquals("upi", link.getScheme());
        // The am parameter carries the default order's 5000 with two decimals.
        assertEquals("5000.00", link.getQueryParameter("am"));
        assertTrue(recorder.results.isEmpty());
    }

    @Test
    public void collectShowsTheSheetWhichReportsOneOutcome() throws Exception {
        CFSession session = session();
        CFCorePaymentGatewayService.getInstance().doPayment(activity, upi(session, CFUPI.Mode.COLLECT, "jane.doe@okbank"));
        // The collect flow shows the verification sheet, which reports to the activity once the
        // stub confirms the order.
        await(() -> activity.outcomes.contains("verified " + session.getOrderId()));
        assertTrue(ShadowDialog.getLatestDialog() instanceof PVBottomSheetDialog);
        // After reporting, the sheet is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        CFSession expired = session();
        stub.order(expired.getOrderId()).status = "EXPIRED";
        // A sheet opened directly on an expired order reports failed as its single outcome.
        new PVBottomSheetDialog(activity, expired, activity).show();
        await(() -> activity.outcomes.size() == 2);
        assertEquals("failed", activity.outcomes.get(1));

        PVBottomSheetDialog sheet = new PVBottomSheetDialog(activity, session(), activity);
        sheet.show();
        // Cancelling an open sheet reports cancelled; the size checks show no sheet reported
        // twice.
        sheet.cancel();
        await(() -> activity.outcomes.size() == 3);
        assertEquals("cancelled", activity.outcomes.get(2));
        // Sheet outcomes go only to the activity listener, never to the checkout callback.
        assertTrue(recorder.results.isEmpty());
    }

    @Test
    public void savedCardIsListedPaidWithAndDeleted() throws Exception {
        // A random customer id gives this test its own vault, so exactly one saved card is
        // expected.
        String customer = "{order_amount: 100, customer_id: 'c_" + UUID.randomUUID() + "'}";
        CFCorePaymentGatewayService service = CFCorePaymentGatewayService.getInstance();
        service.doPayment(activity, cardPayment(session(customer), card("4111111111111111", "Jane Doe"), true));
        // Consumes the page launch of the saving payment, so the next nextStarted returns the
        // second payment's page.
        nextStarted();

        CFSession session = session(customer);
        service.fetchSavedCards(session, recorder);
        SavedCardsResponse.SavedCards[] cards = recorder.<SavedCardsResponse>next().getSavedCards();
        assertEquals(1, cards.length);
        // The display form masks all but the last four digits.
        assertEquals("XXXX XXXX XXXX 1111", cards[0].getInstrumentDisplay());
        String instrument = cards[0].getInstrumentID();
        // A saved card is paid with its instrument id and CVV alone, with no number, name or
        // expiry.
        service.doPayment(activity, cardPayment(session, new CFCard.CFCardBuilder().setInstrumentId(instrument).setCVV("123"), false));
        nextStarted();
        assertEquals("PAID", status(session));

        service.deleteSavedCard(session, instrument, recorder);
        assertTrue(recorder.next() instanceof DeleteSavedCardResponse);
        service.fetchSavedCards(session, recorder);
        assertEquals(0, recorder.<SavedCardsResponse>next().getSavedCards().length);
        // Deleting the same instrument again is refused with instrument_not_found.
        service.deleteSavedCard(session, instrument, recorder);
        assertEquals("instrument_not_found", recorder.<CFErrorResponse>next().getCode());
    }

    @Test
    public void orderStatusIsReadAndRecorded() throws Exception {
        CFSession session = session();
        PaymentVerificationDAO dao = new PaymentVerificationDAO(executor, () -> true);
        // Each stub status comes back as the matching OrderStatus.
        dao.getOrderStatus(session, recorder);
        assertEquals(OrderStatus.ACTIVE, recorder.next());
        stub.order(session.getOrderId()).status = "PAID";
        dao.getOrderStatus(session, recorder);
        assertEquals(OrderStatus.PAID, recorder.next());
        // Reading PAID also stores SUCCESS, and reading TERMINATED stores FAILED.
        assertEquals(TxnState.SUCCESS, CFPersistence.getInstance().getStatus());
        stub.order(session.getOrderId()).status = "TERMINATED";
        dao.getOrderStatus(session, recorder);
        assertEquals(OrderStatus.TERMINATED, recorder.next());
        assertEquals(TxnState.FAILED, CFPersistence.getInstance().getStatus());

        // An offline DAO and a session the stub does not know both end in onOrderStatusFailure.
        new PaymentVerificationDAO(executor, () -> false).getOrderStatus(session, recorder);
        assertEquals("status failure", recorder.next());
        CFSession unknown = new CFSession.CFSessionBuilder().setPaymentSessionID("session_unknown").setOrderId("order_x")
                .setEnvironment(CFSession.Environment.PRODUCTION).build();
        dao.getOrderStatus(unknown, recorder);
        assertEquals("status failure", recorder.next());
    }
}
