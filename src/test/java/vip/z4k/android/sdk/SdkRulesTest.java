/*
 * Checks the SDK's small conversion rules without running a service. BatteryReceiver turns level
 * and scale into a whole percentage. NetworkUtil maps the active network to 0, 1 or 2.
 * NetworkReceiver forwards that type, sending a 0 first when the type has changed. CoreApi gives
 * default answers until a native library is loaded. The helpers set Robolectric's
 * ConnectivityManager and pass a built intent straight to onReceive, with no broadcast.
 */
package vip.z4k.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vip.z4k.android.sdk.service.AndroidHost.app;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import vip.z4k.android.sdk.receiver.BatteryReceiver;
import vip.z4k.android.sdk.receiver.NetworkReceiver;
import vip.z4k.android.sdk.util.NetworkUtil;
import vip.z4k.android.sdk.wrapper.CoreApi;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    /**
     * Returns what the receiver passed to its callback, or -1 if it never called it. The level
     * extra is left out when level is null.
     */
    private static int battery(Integer level, int scale) {
        int[] reported = {-1};
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, scale);
        if (level != null) {
            intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        }
        new BatteryReceiver(value -> reported[0] = value).onReceive(app(), intent);
        return reported[0];
    }

    private static void network(int type, boolean connected) {
        // A negative type means there is no active network. Otherwise it sets a network of that
        // type, and the last argument says whether it is connected.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, connected));
    }

    @Test
    public void batteryLevelIsWholePercentageAndOutOfRangeGives100() {
        // 45 of 50 gives 45 * 100 / 50 = 90. A missing level is reported as 100, the same as a
        // full battery.
        assertEquals(90, battery(45, 50));
        assertEquals(100, battery(null, 100));
        assertEquals(100, battery(100, 100));
    }

    @Test
    public void networkTypeIsNoneMobileOrWifi() {
        // No network and an unconnected Wi-Fi both give 0. Mobile gives 1, and Wi-Fi and Ethernet
        // both give 2.
        network(-1, false);
        assertEquals(0, NetworkUtil.getNetworkType(app()));
        network(ConnectivityManager.TYPE_WIFI, false);
        assertEquals(0, NetworkUtil.getNetworkType(app()));
        network(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals(1, NetworkUtil.getNetworkType(app()));
        network(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(2, NetworkUtil.getNetworkType(app()));
        network(ConnectivityManager.TYPE_ETHERNET, true);
        assertEquals(2, NetworkUtil.getNetworkType(app()));
    }

    @Test
    public void networkReceiverSendsZeroFirstOnlyWhenNetworkChanged() {
        List<Integer> sent = new ArrayList<>();
        NetworkReceiver receiver = new NetworkReceiver(sent::add);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        network(ConnectivityManager.TYPE_MOBILE, true);
        // The first receive only primes the receiver with mobile, and its output is discarded.
        receiver.onReceive(app(), intent);
        sent.clear();

        // Unchanged mobile sends just 1. The switch to Wi-Fi sends 0 and then 2. Losing the
        // network sends 0 and then the new type, 0. The result is [1, 0, 2, 0, 0].
        receiver.onReceive(app(), intent);
        network(ConnectivityManager.TYPE_WIFI, true);
        receiver.onReceive(app(), intent);
        network(-1, false);
        receiver.onReceive(app(), intent);
        assertEquals(List.of(1, 0, 2, 0, 0), sent);
    }

    @Test
    public void nativeCallsWaitForLoadedCore() {
        CoreApi core = new CoreApi();
        // Nothing has loaded the core in this test JVM yet, so a native call would throw.
        core.init(app(), app().getFilesDir().getPath(), "{}");
        core.shutdown(app());
        // The library path comes from the titan.native.dir property, and loading it makes
        // getJniVersion non-empty.
        assertTrue(core.loadLibrary(System.getProperty("titan.native.dir") + "/libtitan-loader.so"));
        assertFalse(core.getJniVersion().isEmpty());
        // A failed load leaves the core unloaded even after an earlier success, so getJniVersion
        // gives an empty string and updateNetwork gives -1.
        assertFalse(core.loadLibrary("/nonexistent/libtitan-loader.so"));
        assertEquals("", core.getJniVersion());
        assertEquals(-1, core.updateNetwork(1));
    }
}
