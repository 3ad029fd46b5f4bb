/*
 * A single static check with no state; each call looks up the application and the
 * ConnectivityManager afresh.
 */
package com.bririvia.sherine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class ConnectivityChecker {
    /**
     * Asks the platform's ConnectivityManager whether the active network is connected. Its callers
     * hand it no Context, so it takes the application that the platform sets up before any of the
     * app's components starts: ActivityThread.currentApplication(), reached by reflection as it is
     * left out of the SDK.
     */
    public static boolean isConnected() {
        Context context;
        try {
            context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // A reflection failure is rethrown unchecked, so callers see an exception rather than
            // a false answer.
            throw new IllegalStateException(e);
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, which counts as not
        // connected. A network that exists but is still connecting also gives false.
        return network != null && network.isConnected();
    }
}
