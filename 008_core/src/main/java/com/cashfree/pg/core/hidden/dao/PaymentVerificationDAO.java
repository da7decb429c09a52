package com.cashfree.pg.core.hidden.dao;

import android.os.CountDownTimer;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.hidden.repo.ReconRepo;
import com.cashfree.pg.core.hidden.utils.OrderStatus;
import com.cashfree.pg.network.INetworkChecks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Checks whether a session's order has been paid, once or by polling. Listeners are called on
 * the executor thread.
 */
public class PaymentVerificationDAO {

    private static final long POLL_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(5);

    private final ReconRepo reconRepo;

    public PaymentVerificationDAO(ExecutorService executorService, INetworkChecks networkChecks) {
        reconRepo = new ReconRepo(executorService, networkChecks);
    }

    /**
     * An order that can no longer be paid.
     */
    public static boolean isFailed(OrderStatus orderStatus) {
        return orderStatus == OrderStatus.EXPIRED || orderStatus == OrderStatus.TERMINATED;
    }

    public void getOrderStatus(CFSession session, OrderStatusResponseListener listener) {
        reconRepo.getOrderStatus(session, listener);
    }

    /**
     * A timer, not yet started, that polls the order every few seconds for the window, the first
     * time at start. It stops at PAID (onComplete) or a failed status (onFail); every other answer,
     * a failed request included, is onPending. It must be made on a thread with a looper, where its
     * ticks run. The end of the window reports nothing: the caller's own countdown does that.
     */
    public CountDownTimer startRecon(CFSession session, int durationInMinutes, PollingListener listener) {
        return new CountDownTimer(TimeUnit.MINUTES.toMillis(durationInMinutes), POLL_INTERVAL_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                CountDownTimer timer = this;
                reconRepo.getOrderStatus(session, new OrderStatusResponseListener() {
                    @Override
                    public void onOrderStatus(OrderStatus orderStatus) {
                        if (orderStatus == OrderStatus.PAID) {
                            timer.cancel();
                            listener.onComplete();
                        } else if (isFailed(orderStatus)) {
                            timer.cancel();
                            listener.onFail();
                        } else {
                            listener.onPending();
                        }
                    }

                    @Override
                    public void onOrderStatusFailure() {
                        listener.onPending();
                    }
                });
            }

            @Override
            public void onFinish() {
            }
        };
    }

    public interface OrderStatusResponseListener {
        void onOrderStatus(OrderStatus orderStatus);

        void onOrderStatusFailure();
    }

    public interface PollingListener {
        void onComplete();

        void onPending();

        void onFail();
    }
}
