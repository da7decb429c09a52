/*
 * Runs a checkout screen that only pays by UPI. onCreate registers core callbacks, shows the
 * loader and asks the view model for config; onDataFetched fails the order when UPI is absent,
 * otherwise lists installed UPI apps and shows the picker dialog. A chosen app goes to
 * buildUPIPayment, and onPaymentInitiate hands the built payment to the core service. Each resume
 * after the first polls order status, and onOrderStatus verifies, fails or shows the picker again.
 * isResponseSent lets only the first verify or failure reach the callback event bus.
 */
package com.cashfree.pg.ui.hidden.seamless;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.cashfree.pg.core.api.CFCorePaymentGatewayService;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFException;
import com.cashfree.pg.core.api.ui.PaymentInitiationData;
import com.cashfree.pg.core.api.utils.CFErrorResponse;
import com.cashfree.pg.core.api.utils.CFUPIApp;
import com.cashfree.pg.core.api.utils.CFUPIUtil;
import com.cashfree.pg.core.api.utils.CFUtil;
import com.cashfree.pg.core.api.utils.ThreadUtil;
import com.cashfree.pg.core.hidden.network.response.models.ConfigResponse;
import com.cashfree.pg.core.hidden.network.response.models.config.MerchantInfo;
import com.cashfree.pg.core.hidden.network.response.models.config.OrderDetails;
import com.cashfree.pg.core.hidden.utils.CFPaymentModes;
import com.cashfree.pg.core.hidden.utils.OrderStatus;
import com.cashfree.pg.network.NetworkConnectivityUtil;
import com.cashfree.pg.ui.R;
import com.cashfree.pg.ui.api.CFDropCheckoutPayment;
import com.cashfree.pg.ui.hidden.activity.base.BaseActivity;
import com.cashfree.pg.ui.hidden.channel.CFNativeCallbackEventBus;
import com.cashfree.pg.ui.hidden.channel.CFNativeCallbackEvents;
import com.cashfree.pg.ui.hidden.seamless.callbacks.CFSeamlessCallbacks;
import com.cashfree.pg.ui.hidden.seamless.dialog.UPISeamlessBottomSheetDialog;
import com.cashfree.pg.ui.hidden.viewModel.BaseViewModel;
import com.cashfree.pg.ui.hidden.viewModel.CFDropSeamlessViewModel;

import java.util.ArrayList;
import java.util.List;

public class CFDropSeamlessActivity extends BaseActivity implements UPISeamlessBottomSheetDialog.UPIPayListener, CFDropSeamlessViewModel.DataFetch, CFDropSeamlessViewModel.DropSeamlessCallbacks {

  /**
   * Set by the first sendVerify or sendError; later calls only finish the activity and publish
   * nothing.
   */
  private boolean isResponseSent = false;
  private CoordinatorLayout loader;
  /**
   * True until the first onResume, so the resume that follows onCreate does not poll order status.
   */
  private boolean isFresh = true;
  private List<String> orderedUPIAppList;
  private List<String> blacklistedUPIAppList;
  /**
   * Null until the first app lookup; kept so a repeated picker skips the lookup.
   */
  private ArrayList<CFUPIApp> upiAppList;
  private CFDropSeamlessViewModel cfDropSeamlessViewModel;
  private OrderDetails orderDetails;
  private MerchantInfo merchantInfo;
  private CFTheme cfTheme;

  /**
   * Registered as both checkout and QR callback; QR results are ignored, and a failure hides the
   * loader and reports through sendError on the UI thread.
   */
  private final CFSeamlessCallbacks cfNativeCoreCallbacks = new CFSeamlessCallbacks() {
    public void onQRFetched(String base64) {
    }

    @Override
    public void onPaymentVerify(String orderId) {
      sendVerify(orderId);
    }

    @Override
    public void onPaymentFailure(CFErrorResponse cfErrorResponse, String orderId) {
      ThreadUtil.runOnUIThread(() -> {
        hideLoader();
        handleError(cfErrorResponse);
      });
    }
  };

  private UPISeamlessBottomSheetDialog upiDialog;

  @Override
  protected void onNewIntent(Intent newIntent) {
    super.onNewIntent(newIntent);
  }

  @SuppressLint("SourceLockedOrientationActivity")
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cf_ui_modal);
    // Registered before fetchData so core results from this screen's payment reach these
    // callbacks.
    CFCorePaymentGatewayService.getInstance().setCheckoutCallback(cfNativeCoreCallbacks);
    CFCorePaymentGatewayService.getInstance().setQRCallback(cfNativeCoreCallbacks);

    loader = findViewById(R.id.cf_loader);
    // The view model gets a connectivity check plus this activity as both data-fetch listener and
    // seamless callback.
    cfDropSeamlessViewModel = new CFDropSeamlessViewModel(() -> NetworkConnectivityUtil.isNetworkConnected(getApplicationContext()), this, this);

    // Portrait is locked on every release except Android 8.0 (API 26).
    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Custom theme
    cfTheme = cfDropSeamlessViewModel.getTheme();
    // Reads cfTheme, so the theme must be fetched just above.
    setTheme();
    showLoader();
    cfDropSeamlessViewModel.fetchData();
  }

  @Override
  protected BaseViewModel getViewModel() {
    return cfDropSeamlessViewModel;
  }

  public void showLoader() {
    runOnUiThread(() -> loader.setVisibility(View.VISIBLE));
  }

  public void hideLoader() {
    runOnUiThread(() -> loader.setVisibility(View.GONE));
  }

  private void sendVerify(String orderIdReceived) {
    // Finishes first, so even a repeated call closes the screen. A null order id sets the flag but
    // publishes no verify event.
    finish();
    if (!isResponseSent) {
      isResponseSent = true;

      if (orderIdReceived != null)
        ThreadUtil.runOnUIThread(() -> CFNativeCallbackEventBus.getInstance().publishEvent(new CFNativeCallbackEventBus.CFPaymentCallbackEvent(CFNativeCallbackEvents.onVerify, orderIdReceived, null)));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (isFresh)
      isFresh = false;
    else {
      cfDropSeamlessViewModel.getOrderStatus();
    }
  }

  private void handleError(CFErrorResponse cfErrorResponse) {
    sendError(cfErrorResponse);
  }

  private void sendError(CFErrorResponse cfErrorResponse) {
    finish();
    if (!isResponseSent) {
      isResponseSent = true;

      // Read from the view model; when null the flag is still set but no failure event is
      // published.
      String orderId = cfDropSeamlessViewModel.getOrderId();

      if (orderId != null)
        ThreadUtil.runOnUIThread(() -> CFNativeCallbackEventBus.getInstance().publishEvent(new CFNativeCallbackEventBus.CFPaymentCallbackEvent(CFNativeCallbackEvents.onFailure, orderId, cfErrorResponse)));
    }
  }

  private void showUPIDialog() {
    // Skipped once destroyed, since the app lookup can finish after the activity is gone.
    if (!isDestroyed()) {
      hideLoader();
      // Dismisses any earlier picker so only one is on screen.
      hideUPIDialog();
      upiDialog = new UPISeamlessBottomSheetDialog(this, upiAppList, orderedUPIAppList, blacklistedUPIAppList, orderDetails, merchantInfo, cfTheme, this);

      // Closing the picker without paying reports a cancelled failure.
      upiDialog.setOnCancelListener(dialogInterface -> {
        sendError(CFUtil.getResponseFromError(CFUtil.getCancelledResponse()));
      });
      upiDialog.show();
    }
  }

  private void hideUPIDialog() {
    if (upiDialog != null && upiDialog.isShowing())
      upiDialog.dismiss();
  }

  private void getUPIApps(CFUPIUtil.UPIAppsCallback upiAppsCallback) {
    CFUPIUtil.getInstalledUPIApps(this, upiAppsCallback);
  }

  @Override
  public void onPayInitiate(PaymentInitiationData paymentInitiationData) {
    this.cfDropSeamlessViewModel.buildUPIPayment(paymentInitiationData);
  }

  @Override
  public void onDataFetched(ConfigResponse configResponse, List<CFPaymentModes> paymentModes, CFDropCheckoutPayment cfDropCheckoutPayment) {
    // We extract feature config right away and store them first
    orderDetails = configResponse.getOrderDetails();
    merchantInfo = configResponse.getMerchantInfo();
    orderedUPIAppList = configResponse.getFeatureConfig().getPaymentModeConfig().getUpiPriorityApps();
    blacklistedUPIAppList = configResponse.getFeatureConfig().getPaymentModeConfig().getUpiBlacklistedApps();

    // Without UPI among the modes there is nothing to show, so the order fails with a message.
    if (paymentModes.contains(CFPaymentModes.UPI)) {
      startPayment();
    } else {
      sendError(CFUtil.getResponseFromError(CFUtil.getFailedResponse("UPI is not enabled for this order.")));
    }
  }

  private void startPayment() {
    // The first call looks up installed apps and caches them; the callback hops to the UI thread
    // before showing the picker.
    if (upiAppList == null) {
      getUPIApps(upiAppList -> {
        this.upiAppList = upiAppList;
        ThreadUtil.runOnUIThread(this::showUPIDialog);
      });
    } else {
      showUPIDialog();
    }
  }


  @Override
  public void onDataFetchFailed(CFErrorResponse cfErrorResponse) {
    sendError(cfErrorResponse);
  }

  @Override
  public void onPaymentInitiate(CFPayment cfPayment) {
    // Runs on the UI thread with the loader shown; a CFException becomes a failure carrying its
    // message.
    ThreadUtil.runOnUIThread(() -> {
      try {
        showLoader();
        CFCorePaymentGatewayService.getInstance().doPayment(this, cfPayment);
      } catch (CFException e) {
        e.printStackTrace();
        sendError(CFUtil.getResponseFromError(CFUtil.getFailedResponse(e.getMessage())));
      }
    });
  }

  /**
   * The status polled on return from a UPI app, as the drop checkout reads it: PAID, or a status
   * that could not be read (null), is reported as verify for the merchant to check; EXPIRED fails;
   * any other status shows the picker again, to pay with an app again or close.
   */
  @Override
  public void onOrderStatus(OrderStatus orderStatus) {
    ThreadUtil.runOnUIThread(() -> {
      if (orderStatus == null || orderStatus == OrderStatus.PAID)
        sendVerify(cfDropSeamlessViewModel.getOrderId());
      else if (orderStatus == OrderStatus.EXPIRED)
        sendError(CFUtil.getResponseFromError(CFUtil.getExpiredResponse()));
      else
        showUPIDialog();
    });
  }

  private void setTheme() {
    // Set progress color
    int toolbarColor = Color.parseColor(cfTheme.getNavigationBarBackgroundColor());
    ProgressBar progressBar = findViewById(R.id.progress_bar);
    progressBar.getIndeterminateDrawable().setColorFilter(toolbarColor, android.graphics.PorterDuff.Mode.MULTIPLY);
  }
}
