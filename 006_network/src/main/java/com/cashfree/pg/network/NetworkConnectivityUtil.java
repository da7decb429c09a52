/*
 * Reports whether the device has a connected network by asking the system ConnectivityManager. A
 * missing service and a missing active network both count as not connected.
 */
package com.cashfree.pg.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkConnectivityUtil {

    /**
     * Whether there is an active, connected network now. Needs ACCESS_NETWORK_STATE.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which the no-network test sets up.
        return networkInfo != null && networkInfo.isConnected();
    }
}
