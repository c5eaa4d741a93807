/*
 * Robolectric tests of SupervisorService's life cycle and of its RemoteControl binder, run against
 * the core in titan.native.dir. A start command saves its cust_configs text in shared preferences
 * and starts the core on a thread, once only. A null intent restores the saved text instead.
 * Destroy unregisters the battery and network receivers, cancels the timer and releases the core,
 * so a later service can start it again. Binder calls made with no core give fixed not-loaded
 * answers.
 */
package vip.z4k.android.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vip.z4k.android.sdk.service.AndroidHost.app;
import static vip.z4k.android.sdk.service.AndroidHost.createSupervisor;
import static vip.z4k.android.sdk.service.AndroidHost.registered;
import static vip.z4k.android.sdk.service.AndroidHost.remote;
import static vip.z4k.android.sdk.service.AndroidHost.start;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import vip.z4k.android.sdk.receiver.BatteryReceiver;
import vip.z4k.android.sdk.receiver.NetworkReceiver;
import vip.z4k.android.sdk.storage.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class SupervisorServiceTest {

    /**
     * httpd_port is the only field that varies, and dataPort reads it back from the running core.
     */
    private static String config(int port) {
        return "{\"customer_id\":65560,\"disk_quota\":2000,\"httpd_port\":" + port + "}";
    }

    private static Intent configIntent(int port) {
        return new Intent(app(), SupervisorService.class).putExtra("cust_configs", config(port));
    }

    private static SharedPreferences saved() {
        // Mode 0 is Context.MODE_PRIVATE. The service keeps the config under
        // titan_sp_cust_configs_key.
        return app().getSharedPreferences("titan_sp_cust_configs", 0);
    }

    @Test
    public void startCommandSavesConfigStartsCoreOnceAndClearsLegacyFolder() throws Exception {
        // A non-empty folder at the legacy root checks that the start deletes the folder together
        // with its contents.
        File legacy = new File(StoragePaths.sdkRootDir);
        legacy.mkdirs();
        assertTrue(new File(legacy, "old.dat").createNewFile());

        // start waits for the core thread, so the core is running when the assertions read it.
        ServiceController<SupervisorService> supervisor = start(createSupervisor(), configIntent(8080));
        // The saved value is the extra's exact text, not reformatted JSON.
        assertEquals(config(8080), saved().getString("titan_sp_cust_configs_key", null));
        assertEquals(8080, remote(supervisor).dataPort());
        assertTrue(registered(BatteryReceiver.class) && registered(NetworkReceiver.class));
        assertFalse(legacy.exists());

        // A later command saves its config; the running core keeps the one it started with.
        supervisor.withIntent(configIntent(9090)).startCommand(0, 2);
        assertEquals(config(9090), saved().getString("titan_sp_cust_configs_key", null));
        assertEquals(8080, remote(supervisor).dataPort());
        supervisor.destroy();
    }

    @Test
    public void stickyRestartWithNullIntentRestoresSavedConfig() {
        // commit writes synchronously, so the service sees the value when it starts.
        saved().edit().putString("titan_sp_cust_configs_key", config(7070)).commit();
        // A null intent is what Android passes when it restarts a sticky service.
        ServiceController<SupervisorService> supervisor = start(createSupervisor(), null);
        assertEquals(7070, remote(supervisor).dataPort());
        supervisor.destroy();
    }

    @Test
    public void destroyUnregistersReceiversReleasesCoreAndAllowsRestart() throws Exception {
        ServiceController<SupervisorService> supervisor = start(createSupervisor(), configIntent(8080));
        RemoteControl remote = remote(supervisor);
        supervisor.destroy();
        // After destroy neither receiver is registered, and the released core answers peerId with
        // an empty string.
        assertFalse(registered(BatteryReceiver.class) || registered(NetworkReceiver.class));
        assertEquals("", remote.peerId());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("java.util.TimerThread")) {
                thread.join(10_000); // the periodic network update is cancelled
                assertFalse(thread.isAlive());
            }
        }

        // A new service starts a new core after the release.
        supervisor = start(createSupervisor(), configIntent(8080));
        assertFalse(remote(supervisor).peerId().isEmpty());
        supervisor.destroy();
    }

    @Test
    public void destroyWhileCoreStartsLetsALaterStartRunTheCore() {
        ServiceController<SupervisorService> supervisor = createSupervisor();
        PrintStream log = ShadowLog.stream;
        // A new stream gives the test a lock that nothing else holds, and its output is discarded.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream());
        synchronized (ShadowLog.stream) { // the core thread waits at its first log line, before loading
            // PrintStream writes lock the stream, so the core thread blocks on its first log line
            // until destroy has run and the block ends.
            supervisor.get().onStartCommand(configIntent(8080), 0, 1);
            supervisor.destroy();
        }
        // The core thread then carries on with the service already destroyed. Waiting for it keeps
        // it from overlapping the next start.
        AndroidHost.awaitThreadsOf(SupervisorService.class);
        ShadowLog.stream = log;

        // The start cut short by destroy leaves nothing behind that blocks a new core.
        supervisor = start(createSupervisor(), configIntent(8080));
        assertFalse(remote(supervisor).peerId().isEmpty());
        supervisor.destroy();
    }

    @Test
    public void remoteControlForwardsToCore() {
        ServiceController<SupervisorService> supervisor = start(createSupervisor(), configIntent(8080));
        RemoteControl remote = remote(supervisor);
        // Reading back 300 shows the call reached the core, and clearing the limit gives 0.
        remote.setUploadLimit(300);
        assertEquals(300, remote.getUploadLimit());
        remote.clearUploadLimit();
        assertEquals(0, remote.getUploadLimit());
        // With a core loaded isP2p gives 1, while without one it gives 0.
        assertEquals(1, remote.isP2p());
        assertEquals(0, remote.init("io.obsavex", "root", config(8181)));
        assertFalse(remote.getCoreVersion().isEmpty() || remote.getJniVersion().isEmpty());
        assertEquals("http://a/b.m3u8", remote.getUrl("http://a/b.m3u8", "", "", "", ""));
        supervisor.destroy();
    }

    @Test
    public void remoteControlWithoutCoreGivesNotLoadedAnswers() {
        // No start command has run, so no core is loaded behind the binder.
        RemoteControl remote = remote(createSupervisor());
        // Without a core, int calls give -1, getUrl returns the raw URL, string calls give empty
        // strings, isP2p gives 0 and shouldConvertUrl gives false.
        assertEquals(-1, remote.release());
        assertEquals(-1, remote.applyQuota(10));
        assertEquals(-1, remote.isCoreThread("main"));
        assertEquals(-1, remote.init("io.obsavex", "root", "{}"));
        assertEquals("http://a/b", remote.getUrl("http://a/b", "", "", "", ""));
        assertEquals(-1, remote.updateNetwork(1));
        assertEquals(-1, remote.updateBattery(50));
        assertEquals("", remote.getCoreVersion() + remote.getJniVersion() + remote.peerId());
        assertEquals(-1, remote.clearUploadLimit());
        // setUploadLimit has no effect without a core, so the limit still reads -1.
        remote.setUploadLimit(5);
        assertEquals(-1, remote.getUploadLimit());
        assertEquals(-1, remote.dataPort());
        assertEquals(0, remote.isP2p());
        assertFalse(remote.shouldConvertUrl());
    }

    @Test
    public void batteryBroadcastReachesCoreAsPercentage() {
        ServiceController<SupervisorService> supervisor = start(createSupervisor(), configIntent(8080));
        // 45 of 50 is 90 percent, which the receiver sends to the core.
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        // Runs the queued broadcast on the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The stand-in core's setters give back the value they replace.
        assertEquals(90, remote(supervisor).updateBattery(100));
        supervisor.destroy();
    }

    @Test
    public void connectivityBroadcastReachesCore() {
        ServiceController<SupervisorService> supervisor = start(createSupervisor(), configIntent(8080));
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // 2 is the Wi-Fi type the broadcast sent, which the core held until this call replaced it
        // with 1.
        assertEquals(2, remote(supervisor).updateNetwork(1));
        supervisor.destroy();
    }
}
