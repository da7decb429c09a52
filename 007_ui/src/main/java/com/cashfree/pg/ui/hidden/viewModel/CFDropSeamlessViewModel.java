/*
 * Runs the drop seamless checkout flow by wrapping two DAOs around one checkout payment taken from
 * the native checkout DAO at construction. fetchData requests config and payment modes and hands
 * them, with that payment, to the DataFetch listener; getOrderStatus asks for the order's status
 * and reports it through DropSeamlessCallbacks. buildUPIPayment saves the initiation data, builds
 * an intent-mode UPI payment on the shared session and passes it to onPaymentInitiate. Results
 * arrive through listeners rather than return values, and failures from both config loading and
 * UPI building go to onDataFetchFailed.
 */
package com.cashfree.pg.ui.hidden.viewModel;

import androidx.annotation.Nullable;

import com.cashfree.pg.base.logger.CFLoggerService;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.persistence.CFPersistence;
import com.cashfree.pg.core.api.ui.PaymentInitiationData;
import com.cashfree.pg.core.api.upi.CFUPI;
import com.cashfree.pg.core.api.upi.CFUPIPayment;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.hidden.dao.PaymentVerificationDAO;
import com.cashfree.pg.core.hidden.network.response.models.ConfigResponse;
import com.cashfree.pg.core.hidden.utils.CFPaymentModes;
import com.cashfree.pg.core.hidden.utils.OrderStatus;
import com.cashfree.pg.network.INetworkChecks;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.hidden.dao.NativeCheckoutDAO;

import java.util.List;
import java.util.concurrent.Executors;

public class CFDropSeamlessViewModel extends BaseViewModel {

    private final String TAG = "CFDropSeamlessViewModel";

    private final NativeCheckoutDAO nativeCheckoutDAO;
    private final PaymentVerificationDAO paymentVerificationDAO;
    private final CFDropCheckoutPayment cfDropCheckoutPayment;
    private final DataFetch dataFetch;
    private final DropSeamlessCallbacks dropSeamlessCallbacks;

    public CFDropSeamlessViewModel(INetworkChecks networkChecks, DataFetch dataFetch, DropSeamlessCallbacks dropSeamlessCallbacks){
        this.dataFetch = dataFetch;
        // Each DAO is handed its own new single-thread executor rather than sharing one.
        nativeCheckoutDAO = new NativeCheckoutDAO(Executors.newSingleThreadExecutor(), networkChecks);
        paymentVerificationDAO = new PaymentVerificationDAO(Executors.newSingleThreadExecutor(), networkChecks);
        // Read once and reused by every later method, so all of them act on the same session,
        // theme, framework and flavour.
        cfDropCheckoutPayment = nativeCheckoutDAO.getCFNativeCheckoutPayment();
        this.dropSeamlessCallbacks = dropSeamlessCallbacks;
    }

    public String getOrderId(){
        return cfDropCheckoutPayment.getCfSession().getOrderId();
    }

    /**
     * Both outcomes go to dataFetch; success also passes the checkout payment so the listener has
     * the session alongside the config and modes.
     */
    public void fetchData(){
        nativeCheckoutDAO.getConfigData(cfDropCheckoutPayment, new NativeCheckoutDAO.ConfigResponseListener() {
            @Override
            public void onSuccess(ConfigResponse configResponse, List<CFPaymentModes> cfPaymentModes) {
                dataFetch.onDataFetched(configResponse, cfPaymentModes, cfDropCheckoutPayment);
            }

            @Override
            public void onFailure(@Nullable CFErrorResponse cfErrorResponse) {
                dataFetch.onDataFetchFailed(cfErrorResponse);
            }
        });
    }

    public void getOrderStatus(){
        paymentVerificationDAO.getOrderStatus(cfDropCheckoutPayment.getCfSession(),  new PaymentVerificationDAO.OrderStatusResponseListener(){

            @Override
            public void onOrderStatus(OrderStatus orderStatus) {
                dropSeamlessCallbacks.onOrderStatus(orderStatus);
            }

            @Override
            public void onOrderStatusFailure() {
                // A status that could not be read is passed on as null.
                dropSeamlessCallbacks.onOrderStatus(null);
            }
        });
    }

    /**
     * The data is saved before building, so it stays saved even when the builder throws and the
     * failure path runs.
     */
    public void buildUPIPayment(PaymentInitiationData paymentInitiationData) {
        CFPersistence.getInstance().setPaymentInitiationData(paymentInitiationData);

        try{
            // The initiation data's id is set as the UPI id, always in intent mode.
            CFUPI cfupi = new CFUPI.CFUPIBuilder()
                    .setMode(CFUPI.Mode.INTENT)
                    .setUPIID(paymentInitiationData.getId())
                    .build();

            CFUPIPayment cfupiPayment = new CFUPIPayment.CFUPIPaymentBuilder()
                    .setSession(cfDropCheckoutPayment.getCfSession())
                    .setCfUPI(cfupi)
                    .build();

            // The builder sets only session and UPI details, so framework and flavour are copied
            // from the checkout payment here.
            cfupiPayment.setCfsdkFramework(cfDropCheckoutPayment.getCfsdkFramework());
            cfupiPayment.setCfSDKFlavour(cfDropCheckoutPayment.getCfSDKFlavour());

            dropSeamlessCallbacks.onPaymentInitiate(cfupiPayment);
        }catch (CFInvalidArgumentException exception){
            // A build error is logged and turned into an error response for DataFetch, the same
            // listener that handles config failures.
            CFLoggerService.getInstance().e(TAG, exception.getMessage());
            dataFetch.onDataFetchFailed(CFUtil.getResponseFromError(CFUtil.getFailedResponse(exception.getMessage())));
        }
    }

    public interface DataFetch{
        void onDataFetched(ConfigResponse configResponse, List<CFPaymentModes> cfPaymentModes, CFDropCheckoutPayment cfDropCheckoutPayment);
        void onDataFetchFailed(CFErrorResponse errorResponse);
    }

    /**
     * onOrderStatus receives null when the status request fails.
     */
    public interface DropSeamlessCallbacks{
        void onPaymentInitiate(CFPayment cfPayment);
        void onOrderStatus(@Nullable OrderStatus orderStatus);
    }

    public CFTheme getTheme() {
        return cfDropCheckoutPayment.getTheme();
    }
}
