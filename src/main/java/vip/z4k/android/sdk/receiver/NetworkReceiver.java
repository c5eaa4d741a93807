/*
 * On each broadcast, tells its listener the current network category from NetworkUtil, first
 * sending 0 when the active network type differs from the one last seen.
 */
package vip.z4k.android.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import vip.z4k.android.sdk.util.NetworkUtil;

public class NetworkReceiver extends BroadcastReceiver {
    private NetworkListener listener;

    public NetworkReceiver(NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != this.listener) {
            // The extra 0 arrives before the new type, so on a change the listener sees 0 followed
            // by the new category.
            if (NetworkUtil.hasNetworkChanged(context)) {
                this.listener.onNetworkChanged(0);
            }
            int type = NetworkUtil.getNetworkType(context);
            this.listener.onNetworkChanged(type);
        }
    }

    public interface NetworkListener {
        void onNetworkChanged(int type);
    }
}
