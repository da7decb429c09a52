/*
 * Bundles a session, a set of enabled payment modes and a theme into one payment request for the
 * native drop checkout, tagged with the DROP SDK flavour. The nested builder collects the three
 * parts through chained setters, and its build() rejects a missing session with the
 * SESSION_OBJECT_MISSING error. It fills a missing mode set or theme from the defaults of their
 * own builders, so the constructor gets non-null parts on that path. getDescription wraps the
 * session's own description in a fixed header and rule.
 */
package com.cashfree.pg.ui.api;

import androidx.annotation.NonNull;

import com.cashfree.pg.core.api.CFSession;
import com.cashfree.pg.core.api.CFTheme;
import com.cashfree.pg.core.api.base.CFPayment;
import com.cashfree.pg.core.api.exception.CFInvalidArgumentException;
import com.cashfree.pg.core.api.utils.CFError;

public final class CFDropCheckoutPayment extends CFPayment {
  private final CFPaymentComponent cfPaymentComponent;

  public CFDropCheckoutPayment(
          CFSession cfSession,
          CFPaymentComponent cfPaymentComponent,
          CFTheme cfNativeCheckoutUIConfiguration) {
    super(cfSession);
    this.cfPaymentComponent = cfPaymentComponent;
    // The theme is kept in the base class, not in a field here, so
    // getCFNativeCheckoutUIConfiguration reads it back through getTheme.
    this.setTheme(cfNativeCheckoutUIConfiguration);
    this.setCfSDKFlavour(CFPayment.CFSDKFlavour.DROP);
  }

  public CFPaymentComponent getCfuiPaymentModes() {
    return cfPaymentComponent;
  }

  public CFTheme getCFNativeCheckoutUIConfiguration() {
    return getTheme();
  }

  @NonNull
  @Override
  public String getDescription() {
    return "Native Checkout Payment Details\n" +
            "---------------\n" +
            getCfSession().getDescription() + "\n" +
            "---------------";
  }

  public static final class CFDropCheckoutPaymentBuilder {
    private CFSession cfSession;
    private CFPaymentComponent cfPaymentComponent;
    private CFTheme cfTheme;

    public CFDropCheckoutPaymentBuilder() {
    }

    public CFDropCheckoutPaymentBuilder setCFNativeCheckoutUITheme(
            @NonNull CFTheme cfNativeCheckoutUITheme) {
      this.cfTheme = cfNativeCheckoutUITheme;
      return this;
    }

    public CFDropCheckoutPaymentBuilder setCFUIPaymentModes(
            CFPaymentComponent cfPaymentComponent) {
      this.cfPaymentComponent = cfPaymentComponent;
      return this;
    }

    public CFDropCheckoutPaymentBuilder setSession(@NonNull CFSession cfSession) {
      this.cfSession = cfSession;
      return this;
    }

    public CFDropCheckoutPayment build() throws CFInvalidArgumentException {
      if (cfSession == null) {
        throw CFError.SESSION_OBJECT_MISSING.getException();
      }

      if (cfPaymentComponent == null) {
        // An empty component builder is built here, and its build() enables every payment mode
        // when none was added.
        cfPaymentComponent = new CFPaymentComponent.CFPaymentComponentBuilder().build();
      }

      if (this.cfTheme == null) {
        this.cfTheme = new CFTheme.CFThemeBuilder().build();
      }

      return new CFDropCheckoutPayment(cfSession, cfPaymentComponent, cfTheme);
    }
  }
}
