/*
 * Reports the active connected network as a coarse category and detects changes in its type
 * between calls, using one static field.
 */
package vip.z4k.android.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    /**
     * Starts at 0, the platform's mobile type, so a first check made while on mobile data reports
     * no change.
     */
    private static int lastNetworkType = 0;

    public static int getNetworkType(Context context) {
        int networkType = getActiveNetworkType(context);
        if (networkType >= 0) {
            // Gives 2 for Wi-Fi and Ethernet, and 1 for any other connected type.
            return networkType != ConnectivityManager.TYPE_WIFI && networkType != ConnectivityManager.TYPE_ETHERNET ? 1 : 2;
        }
        return 0;
    }

    public static boolean hasNetworkChanged(Context context) {
        boolean changed = false;
        // The type is queried twice; if the network changes between the two queries, the second
        // value is the one stored.
        if (lastNetworkType != getActiveNetworkType(context)) {
            changed = true;
            lastNetworkType = getActiveNetworkType(context);
        }
        return changed;
    }

    private static int getActiveNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // -1 means no active network or one that is not connected; getNetworkType maps it to 0.
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
