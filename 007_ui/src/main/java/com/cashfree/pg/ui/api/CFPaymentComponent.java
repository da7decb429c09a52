/*
 * Holds the ordered set of payment modes a checkout enables, which a builder fills one mode at a
 * time. Adding a mode twice has no effect, because the LinkedHashSet keeps only the first
 * insertion and its order. If nothing was added, build() enables all seven modes in declaration
 * order.
 */
package com.cashfree.pg.ui.api;

import java.util.LinkedHashSet;

public class CFPaymentComponent {

  private final LinkedHashSet<CFPaymentModes> enabledPaymentModes;

  private CFPaymentComponent(LinkedHashSet<CFPaymentModes> enabledPaymentModes) {
    this.enabledPaymentModes = enabledPaymentModes;
  }

  public LinkedHashSet<CFPaymentModes> getEnabledPaymentModes() {
    return enabledPaymentModes;
  }

  public enum CFPaymentModes {
    CARD,
    UPI,
    NB,
    WALLET,
    EMI,
    PAY_LATER,
    PAYPAL
  }

  public static class CFPaymentComponentBuilder {

    private final LinkedHashSet<CFPaymentModes> enabledPaymentModes =
            new LinkedHashSet<>();

    public CFPaymentComponentBuilder add(CFPaymentModes cfPaymentModes) {
      enabledPaymentModes.add(cfPaymentModes);
      return this;
    }

    private void enableAllPaymentModes() {
      enabledPaymentModes.add(CFPaymentModes.CARD);
      enabledPaymentModes.add(CFPaymentModes.UPI);
      enabledPaymentModes.add(CFPaymentModes.NB);
      enabledPaymentModes.add(CFPaymentModes.WALLET);
      enabledPaymentModes.add(CFPaymentModes.EMI);
      enabledPaymentModes.add(CFPaymentModes.PAY_LATER);
      enabledPaymentModes.add(CFPaymentModes.PAYPAL);
    }

    public CFPaymentComponent build() {
      if (this.enabledPaymentModes.isEmpty()) {
        enableAllPaymentModes();
      }

      // The builder's own set is passed in without a copy, so an add on the same builder after
      // build() also changes the built component's modes.
      return new CFPaymentComponent(this.enabledPaymentModes);
    }
  }
}
