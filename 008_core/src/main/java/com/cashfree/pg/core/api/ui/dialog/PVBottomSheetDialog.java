package com.cashfree.pg.core.api.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.utils.ThreadUtil;
import com.cashfree.pg.core.hidden.dao.PaymentVerificationDAO;
import com.cashfree.pg.network.NetworkConnectivityUtil;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Waits while the user approves a UPI collect request in their UPI app, polling the order. The
 * listener hears exactly one outcome: verified when the order is paid, failed when it can no
 * longer be paid or the window ends, cancelled when the user closes the sheet.
 */
public class PVBottomSheetDialog extends BottomSheetDialog {

    private static final int VERIFICATION_DURATION_MINUTES = 5;

    private final CFSession cfSession;
    private final PaymentVerificationListener listener;
    private final PaymentVerificationDAO paymentVerificationDAO;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable windowEnd;
    private CountDownTimer reconTimer;
    private boolean reported;

    public PVBottomSheetDialog(Context context, CFSession cfSession, PaymentVerificationListener listener) {
        super(context);
        this.cfSession = cfSession;
        this.listener = listener;
        windowEnd = () -> report(listener::onPVFailed);
        paymentVerificationDAO = new PaymentVerificationDAO(Executors.newSingleThreadExecutor(),
                () -> NetworkConnectivityUtil.isNetworkConnected(context.getApplicationContext()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (24 * getContext().getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(getContext()));
        TextView message = new TextView(getContext());
        message.setText("Open your UPI app and approve the payment request.");
        layout.addView(message);
        Button cancel = new Button(getContext());
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> cancel());
        layout.addView(cancel);
        setContentView(layout);

        // Back press and swipe-down cancel too, and each dismiss stops the polling.
        setOnCancelListener(dialog -> report(listener::onPVCancelled));
        setOnDismissListener(dialog -> {
            reconTimer.cancel();
            handler.removeCallbacks(windowEnd);
        });
        reconTimer = paymentVerificationDAO.startRecon(cfSession, VERIFICATION_DURATION_MINUTES, new PaymentVerificationDAO.PollingListener() {
            @Override
            public void onComplete() {
                ThreadUtil.runOnUIThread(() -> report(() -> listener.onPVVerified(cfSession.getOrderId())));
            }

            @Override
            public void onPending() {
            }

            @Override
            public void onFail() {
                ThreadUtil.runOnUIThread(() -> report(listener::onPVFailed));
            }
        });
        reconTimer.start();
        handler.postDelayed(windowEnd, TimeUnit.MINUTES.toMillis(VERIFICATION_DURATION_MINUTES));
    }

    /**
     * Runs on the main thread. Only the first outcome reaches the listener; a poll answered after
     * the sheet closed is dropped.
     */
    private void report(Runnable outcome) {
        if (!reported) {
            reported = true;
            outcome.run();
        }
        dismiss();
    }

    public interface PaymentVerificationListener {
        void onPVVerified(String orderId);

        void onPVFailed();

        void onPVCancelled();
    }
}
