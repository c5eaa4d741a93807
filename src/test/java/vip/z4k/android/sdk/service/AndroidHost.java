/*
 * Test helpers that play Android's side for the SDK's services under Robolectric. app points
 * nativeLibraryDir at the titan.native.dir property each time it is called. createSupervisor
 * registers a SupervisorService binder to answer later binds. start and sdkSentIntent return only
 * after the background threads they trigger have ended. All waiting goes through await, which
 * keeps idling the main looper so that work those threads post there also runs.
 */
package vip.z4k.android.sdk.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import vip.z4k.android.sdk.control.TitanController;

/**
 * Android's part in a run, and no more: it installs the native core stand-in where Android puts an
 * app's native libraries, starts SupervisorService with the intent it is sent and answers a bind
 * with the service's binder.
 */
public final class AndroidHost {

    /** The app, with the stand-in core in its nativeLibraryDir. */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        // This is set on every call, so whichever helper runs first in a test already sees the
        // directory.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.nativeLibraryDir = System.getProperty("titan.native.dir");
        return app;
    }

    /**
     * Creates SupervisorService and makes its binder the answer to a later bindService; Robolectric
     * settles that answer when bindService is called.
     */
    public static ServiceController<SupervisorService> createSupervisor() {
        Application app = app();
        ServiceController<SupervisorService> supervisor = Robolectric.buildService(SupervisorService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SupervisorService.class), supervisor.get().onBind(null));
        return supervisor;
    }

    /**
     * Runs onStartCommand with the intent, as Android does for startService, and waits until the
     * service's core thread has finished.
     */
    public static ServiceController<SupervisorService> start(ServiceController<SupervisorService> supervisor, Intent intent) {
        // Flags 0 and startId 1, as for a first start; the return value is ignored.
        supervisor.get().onStartCommand(intent, 0, 1);
        awaitThreadsOf(SupervisorService.class);
        return supervisor;
    }

    public static RemoteControl remote(ServiceController<SupervisorService> supervisor) {
        // Casts the service's binder to RemoteControl, so the calls run on the test thread against
        // the service object.
        return RemoteControl.RemoteControlStub.asInterface(supervisor.get().onBind(supervisor.getIntent()));
    }

    /**
     * Once the SDK's thread has started and bound SupervisorService, the intent it started it
     * with, or null when nothing was started.
     */
    public static Intent sdkSentIntent() {
        awaitThreadsOf(TitanController.class);
        // Robolectric queues started services in order, so the start comes first and the bind
        // record after it. Both are null when nothing was started.
        Intent started = shadowOf(app()).getNextStartedService();
        shadowOf(app()).getNextStartedService(); // Robolectric records bindService as a start too
        return started;
    }

    /** Waits until no thread of the class's own (its anonymous Thread subclasses) is alive. */
    static void awaitThreadsOf(Class<?> owner) {
        // Matches only Thread subclasses declared inside owner, so a plain Thread running a lambda
        // is not waited for.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getEnclosingClass() == owner));
    }

    public static boolean registered(Class<? extends BroadcastReceiver> type) {
        return shadowOf(app()).getRegisteredReceivers().stream()
                .anyMatch(w -> type.isInstance(w.broadcastReceiver));
    }

    private static void await(BooleanSupplier condition) {
        // Fails with an AssertionError once ten seconds have passed.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling the main looper lets broadcasts and connection callbacks posted by the
            // background threads run while waiting.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs work posted just before the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
