package com.cashfree.pg.core.hidden.repo;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.state.TxnState;
import com.cashfree.pg.core.hidden.dao.PaymentVerificationDAO;
import com.cashfree.pg.core.hidden.network.CFApiRequest;
import com.cashfree.pg.core.hidden.utils.OrderStatus;
import com.cashfree.pg.network.GETApi;
import com.cashfree.pg.network.INetworkChecks;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Reads the status of the session's order, the backend's answer to "has it been paid yet". The
 * listener is called on the executor thread.
 */
public class ReconRepo {

    private final ExecutorService executorService;
    private final INetworkChecks networkChecks;
    private CFApiRequest request;

    public ReconRepo(ExecutorService executorService, INetworkChecks networkChecks) {
        this.executorService = executorService;
        this.networkChecks = networkChecks;
    }

    /**
     * A failed request or a status this SDK does not know goes to onOrderStatusFailure.
     */
    public void getOrderStatus(CFSession session, PaymentVerificationDAO.OrderStatusResponseListener listener) {
        request = new CFApiRequest(new GETApi(), executorService);
        request.execute(session, "recon", null, networkChecks, new CFApiRequest.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                OrderStatus orderStatus;
                try {
                    orderStatus = OrderStatus.valueOf(response.optString("order_status"));
                } catch (IllegalArgumentException e) {
                    listener.onOrderStatusFailure();
                    return;
                }
                // Quick checkout keeps the method only when the attempt's status reads SUCCESS.
                if (orderStatus == OrderStatus.PAID) {
                    CFPersistence.getInstance().setStatus(TxnState.SUCCESS);
                } else if (PaymentVerificationDAO.isFailed(orderStatus)) {
                    CFPersistence.getInstance().setStatus(TxnState.FAILED);
                }
                listener.onOrderStatus(orderStatus);
            }

            @Override
            public void onFailure(JSONObject error) {
                listener.onOrderStatusFailure();
            }
        });
    }

    /**
     * Stops the latest request in flight, if any.
     */
    public void cancel() {
        if (request != null) {
            request.cancel();
        }
    }
}
