/*
 * Reports whether an active network is connected, using a context stored once by setContext;
 * isAvailable throws NullPointerException if setContext was never called.
 */
package com.garvovio.asia.fullbass;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityUtil {
    private static Context context;

    private ConnectivityUtil() {
    }

    /** Called by the application when it starts. */
    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network gives null, so false.
        return network != null && network.isConnected();
    }
}
