/*
 * Shows a QR code decoded from a base64 string and polls for the payment result for up to five
 * minutes while a countdown runs. onCreate looks up the views, blocks dismissal by back press or
 * outside touch, then sets the image, theme and cancel button and starts verification.
 * verifyPayment starts two timers together: the recon timer from PaymentVerificationDAO, whose
 * callbacks report completion or failure, and a text timer that shows mm:ss and reports failure
 * when time runs out. Each outcome — success after a reveal, failure, timeout or cancel — calls
 * the verification listener and dismisses, and the dismiss listener cancels both timers.
 */
package com.cashfree.pg.ui.hidden.checkout.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.state.TxnState;
import com.cashfree.pg.core.api.ui.dialog.PVBottomSheetDialog;
import com.cashfree.pg.core.api.utils.CFQRUtil;
import com.cashfree.pg.core.api.utils.ThreadUtil;
import com.cashfree.pg.core.hidden.dao.PaymentVerificationDAO;
import com.cashfree.pg.network.NetworkConnectivityUtil;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.hidden.dao.NativeCheckoutDAO;
import com.google.android.material.button.MaterialButton;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class QRDialog extends AppCompatDialog {
    private final String base64Icon;
    private final PVBottomSheetDialog.PaymentVerificationListener paymentVerificationListener;
    private final PaymentVerificationDAO paymentVerificationDAO;
    private final NativeCheckoutDAO nativeCheckoutDAO;
    /**
     * Shared by the polling timer and the countdown text so both run for the same five minutes.
     */
    private final int VERIFICATION_DURATION_MINUTES = 5;
    private final CFTheme cfTheme;
    private AppCompatImageView qrImageView;
    private MaterialButton btnCancel;
    private TextView tvMessage;
    private ProgressBar progressBar;
    private CountDownTimer reconTimer;
    private CountDownTimer textTimer;
    private TextView tvTimer;
    private LinearLayoutCompat llTimer;
    private CoordinatorLayout successCoordinatorLayout;

    public QRDialog(@NonNull Context context, String base64Icon, CFTheme cfTheme, PVBottomSheetDialog.PaymentVerificationListener paymentVerificationListener) {
        super(context);
        this.base64Icon = base64Icon;
        this.cfTheme = cfTheme;
        this.paymentVerificationListener = paymentVerificationListener;
        // Each DAO gets its own single-thread executor, and checks connectivity through the
        // application context.
        paymentVerificationDAO = new PaymentVerificationDAO(Executors.newSingleThreadExecutor(), () -> NetworkConnectivityUtil.isNetworkConnected(context.getApplicationContext()));
        nativeCheckoutDAO = new NativeCheckoutDAO(Executors.newSingleThreadExecutor(), () -> NetworkConnectivityUtil.isNetworkConnected(context.getApplicationContext()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cf_dialog_qr);
        qrImageView = findViewById(R.id.iv_qr);
        btnCancel = findViewById(R.id.btn_cancel);
        progressBar = findViewById(R.id.pb_pv);
        tvTimer = findViewById(R.id.tv_time);
        tvMessage = findViewById(R.id.tv_message);
        llTimer = findViewById(R.id.ll_timer);
        successCoordinatorLayout = findViewById(R.id.cf_crcl_success);
        // The dialog can then only be closed by the cancel button or by a verification outcome.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Stopping both timers here keeps later ticks or a timeout from reaching the listener
        // after any other outcome has closed the dialog; the null checks cover a dismiss before
        // verifyPayment has assigned them.
        setOnDismissListener(dialog -> {
            if (reconTimer != null) {
                reconTimer.cancel();
            }
            if (textTimer != null) {
                textTimer.cancel();
            }
        });
        setUI();
        setTheme();
        setListeners();
        verifyPayment();
    }

    private void setUI() {
        qrImageView.setImageBitmap(CFQRUtil.getBitmapFromBase64Icon(base64Icon));
    }

    private void verifyPayment() {
        final String pvTimerText = "%02d:%02d";
        reconTimer = startRecon(VERIFICATION_DURATION_MINUTES);
        // Runs for the full duration and ticks every second to refresh the mm:ss text.
        textTimer = new CountDownTimer(TimeUnit.MINUTES.toMillis(VERIFICATION_DURATION_MINUTES), TimeUnit.SECONDS.toMillis(1)) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 125,000 ms left gives 125000 / 60000 = 2 minutes and (125000 / 1000) %
                // 60 = 5 seconds, shown as "02:05".
                int min = (int) (millisUntilFinished / (60 * 1000));
                int sec = (int) ((millisUntilFinished / 1000) % 60);
                tvTimer.setText(String.format(Locale.getDefault(), pvTimerText, min, sec));
            }

            @Override
            public void onFinish() {
                // Writes 00:00 explicitly, since the last tick can land before zero.
                tvTimer.setText(String.format(Locale.getDefault(), pvTimerText, 0, 0));
                paymentVerificationListener.onPVFailed();
                dismiss();
            }
        };
        // Both timers start back to back, so the countdown and the polling end at almost the same
        // moment.
        reconTimer.start();
        textTimer.start();
    }

    private void setListeners() {
        btnCancel.setOnClickListener(v -> {
            paymentVerificationListener.onPVCancelled();
            dismiss();
        });
    }

    /**
     * Acts only while the dialog is still showing, so a result arriving after a timeout or cancel
     * does nothing. The reveal grows from the centre with a final radius of the larger side, e.g.
     * 600 for a 600×400 layout; one second after it ends, SUCCESS is stored, the order id is
     * reported and the dialog closes.
     */
    private void doCircularSuccessReveal(CFDropCheckoutPayment cfDropCheckoutPayment) {
        if (isShowing()) {
            int cx = (successCoordinatorLayout.getLeft() + successCoordinatorLayout.getRight()) / 2;
            int cy = (successCoordinatorLayout.getTop() + successCoordinatorLayout.getBottom()) / 2;
            int initialRadius = 0;
            int finalRadius = Math.max(successCoordinatorLayout.getWidth(), successCoordinatorLayout.getHeight());

            // create the animator for this view (the start radius is zero)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Animator anim = ViewAnimationUtils.createCircularReveal(successCoordinatorLayout, cx, cy, initialRadius, finalRadius);
                anim.setDuration(500);
                anim.addListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        successCoordinatorLayout.postDelayed(() -> {
                            CFPersistence.getInstance().setStatus(TxnState.SUCCESS);
                            paymentVerificationListener.onPVVerified(cfDropCheckoutPayment.getCfSession().getOrderId());
                            QRDialog.this.dismiss();
                        }, 1000);
                    }
                });
                // make the view visible and start the animation
                successCoordinatorLayout.setVisibility(View.VISIBLE);
                anim.start();
            } else {
                // Below Lollipop the circular reveal is not available, so the layout is shown at
                // once and the same delayed success steps follow.
                successCoordinatorLayout.setVisibility(View.VISIBLE);
                successCoordinatorLayout.postDelayed(() -> {
                    CFPersistence.getInstance().setStatus(TxnState.SUCCESS);
                    paymentVerificationListener.onPVVerified(cfDropCheckoutPayment.getCfSession().getOrderId());
                    QRDialog.this.dismiss();
                }, 1000);
            }
        }
    }

    /**
     * Reads the current checkout payment and asks PaymentVerificationDAO to poll its session for
     * the given minutes; each result hops onto the UI thread via ThreadUtil before touching views
     * or dismissing, and a pending result does nothing, so waiting continues.
     */
    public CountDownTimer startRecon(int durationInMinutes) {
        final CFDropCheckoutPayment cfDropCheckoutPayment = nativeCheckoutDAO.getCFNativeCheckoutPayment();
        return paymentVerificationDAO.startRecon(cfDropCheckoutPayment.getCfSession(), durationInMinutes, new PaymentVerificationDAO.PollingListener() {
            @Override
            public void onComplete() {
                ThreadUtil.runOnUIThread(() -> doCircularSuccessReveal(cfDropCheckoutPayment));
            }

            @Override
            public void onPending() {
            }

            // Failure is reported through onPVVerified just like success; the two differ only in
            // the status stored in CFPersistence just before the call.
            @Override
            public void onFail() {
                ThreadUtil.runOnUIThread(() -> {
                    CFPersistence.getInstance().setStatus(TxnState.FAILED);
                    paymentVerificationListener.onPVVerified(cfDropCheckoutPayment.getCfSession().getOrderId());
                    QRDialog.this.dismiss();
                });
            }
        });
    }

    /**
     * Tints the timer background and text with the navigation bar colour, colours the
     * indeterminate progress drawable by multiplying it with that colour, and gives the message
     * the primary text colour.
     */
    private void setTheme() {
        int navigationBackgroundColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
        int primaryTextColor = Color.parseColor(cfTheme.getPrimaryTextColor());
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
        };
        int[] navigationColors = new int[]{
                navigationBackgroundColor,
                Color.GRAY
        };
        ColorStateList navigationColorList = new ColorStateList(states, navigationColors);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewCompat.setBackgroundTintList(llTimer, navigationColorList);
        }
        progressBar.getIndeterminateDrawable().setColorFilter(navigationBackgroundColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        tvTimer.setTextColor(navigationColorList);
        tvMessage.setTextColor(primaryTextColor);
    }
}
