/*
 * Declares the calls SupervisorService offers through its binder: core setup and release, disk
 * quota, upload limits, URL conversion, network and battery updates, and version and peer queries.
 * The binder is the stub itself within the process, so asInterface only casts and callers work on
 * the service object directly.
 */
package vip.z4k.android.sdk.service;

import android.os.Binder;
import android.os.IBinder;

/**
 * What SupervisorService's binder offers. The service runs in the app's own process, so the
 * binder that a connection receives is the RemoteControlStub itself.
 */
public interface RemoteControl {
    int release();

    int applyQuota(int quota);

    int isCoreThread(String name);

    int init(String pkg, String rootDir, String configs);

    String getUrl(String raw, String cookie, String referer, String mime, String formatId);

    int updateNetwork(int type);

    String getCoreVersion();

    int updateBattery(int level);

    String getJniVersion();

    int clearUploadLimit();

    void setUploadLimit(int rate);

    int dataPort();

    int getUploadLimit();

    int isP2p();

    String peerId();

    boolean shouldConvertUrl();

    abstract class RemoteControlStub extends Binder implements RemoteControl {
        /**
         * In-process the binder is the stub itself; null stays null.
         */
        public static RemoteControl asInterface(IBinder binder) {
            // A binder that does not implement RemoteControl would throw ClassCastException here.
            return (RemoteControl) binder;
        }
    }
}
