/*
 * Passes network connectivity changes to native code. Each received broadcast works out again
 * whether an active network is connected and forwards that flag. Updates that arrive before native
 * code is loaded are dropped, not queued, so the state at start-up is only available by calling
 * hasInternetConnection directly.
 */
package com.brivario.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Keep;

import java.util.logging.Logger;

public class AndroidInternetConnectionReceiver extends BroadcastReceiver {
    private static final Logger LOGGER = Logger.getLogger(AndroidInternetConnectionReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean internetConnectionInfo = hasInternetConnection(context);
        if (AndroidCppLoadedInfo.isCppLoaded()) {
            nativeInternetConnectionUpdated(internetConnectionInfo);
        }
    }

    /**
     * Returns false for a null context, a missing connectivity service, no active network, or any
     * exception thrown while querying.
     */
    public static boolean hasInternetConnection(Context context) {
        boolean result = false;
        if (context != null) {
            try {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    result = activeNetwork != null && activeNetwork.isConnected();
                }
            } catch (Exception e) {
                LOGGER.severe("hasInternetConnectionInfo exception: " + e.getMessage());
            }
        }
        return result;
    }

    @Keep
    private static native void nativeInternetConnectionUpdated(boolean internetConnection);
}
