/*
 * Holds an ordered list of UPI app package names for the intent checkout and prints it in
 * getDescription. The builder turns a caller's order, given as enum values or as raw package
 * names, into that list. It then appends every known app package the caller left out, in enum
 * declaration order, so the caller's picks come first. build() passes the builder's list without
 * copying it, and a builder on which no setter ran yields a null list.
 */
package com.cashfree.pg.ui.api.upi.intent;

import androidx.annotation.NonNull;

import com.cashfree.pg.base.IDescription;

import java.util.ArrayList;
import java.util.List;

public final class CFUPIIntentCheckout implements IDescription {

    private List<String> orderedList;

    private CFUPIIntentCheckout(List<String> orderedList) {
        this.orderedList = orderedList;
    }

    public List<String> getOrderedList() {
        return orderedList;
    }

    @NonNull
    @Override
    public String getDescription() {
        StringBuilder orderedListStr = new StringBuilder();

        // A checkout built without an order has no list and describes an empty one.
        for (int i = 0; orderedList != null && i < orderedList.size(); i++) {
            orderedListStr.append(orderedList.get(i)).append("\n");
        }

        return "UPI DETAILS" + "\n" +
               "-----------" + "\n" +
               "Ordered List: " + "\n" + orderedListStr + "\n" +
               "-----------";
    }

    /**
     * Each constant carries an app's package name, and that string is what goes into the ordered
     * list.
     */
    public enum CFUPIApps {
        PHONEPE("com.phonepe.app"),
        GOOGLE_PAY("com.google.android.apps.nbu.paisa.user"),
        PAYTM("net.one97.paytm"),
        BHIM("in.org.npci.upiapp"),
        AMAZON_PAY("in.amazon.mShop.android.shopping"),
        YES_BANK("com.atomyes"),
        AXIS_PAY("com.upi.axispay"),
        ICICI_IMOBILE("com.csam.icici.bank.imobile"),
        CRED("com.dreamplug.androidapp"),
        IDFC_BANK("com.idfcfirstbank.optimus");

        private final String appID;

        CFUPIApps(String appId) {
            this.appID = appId;
        }

        public String getAppID() {
            return appID;
        }
    }

    public static final class CFUPIIntentBuilder {
        private ArrayList<String> orderedList;

        public CFUPIIntentBuilder() {
        }

        /**
         * A non-empty argument replaces the list from any earlier call, an empty one keeps it, and
         * duplicates in the argument are kept. For example, passing the second then the first
         * constant gives those two package names followed by the other eight in declaration order.
         */
        public CFUPIIntentBuilder setOrder(@NonNull List<CFUPIApps> orderedList) {
            if (orderedList.size() > 0) {
                this.orderedList = new ArrayList<>();

                for (CFUPIApps cfupiApps : orderedList) {
                    this.orderedList.add(cfupiApps.getAppID());
                }
            }

            // An empty list on a fresh builder falls back to the default app order
            if (this.orderedList == null) {
                this.orderedList = new ArrayList<>();
            }

            // The scan is skipped once the list has ten or more entries, the enum's size. In that
            // case no missing known app is appended, even when some of the entries are unknown
            // packages or duplicates.
            if (this.orderedList.size() < CFUPIApps.values().length) {
                for (CFUPIApps cfupiApps : CFUPIApps.values()) {
                    if (!this.orderedList.contains(cfupiApps.getAppID())) {
                        this.orderedList.add(cfupiApps.getAppID());
                    }
                }
            }

            return this;
        }

        /**
         * This does the same merge as setOrder but takes package names as given. Names outside the
         * enum keep their place in the caller's order and count toward the size check.
         */
        public CFUPIIntentBuilder setOrderUsingPackageName(@NonNull List<String> orderedList) {
            if (orderedList.size() > 0) {
                this.orderedList = new ArrayList<>();
                this.orderedList.addAll(orderedList);
            }

            // An empty list on a fresh builder falls back to the default app order
            if (this.orderedList == null) {
                this.orderedList = new ArrayList<>();
            }

            if (this.orderedList.size() < CFUPIApps.values().length) {
                for (CFUPIApps cfupiApps : CFUPIApps.values()) {
                    if (!this.orderedList.contains(cfupiApps.getAppID())) {
                        this.orderedList.add(cfupiApps.getAppID());
                    }
                }
            }

            return this;
        }

        public CFUPIIntentCheckout build() {
            return new CFUPIIntentCheckout(this.orderedList);
        }
    }
}
