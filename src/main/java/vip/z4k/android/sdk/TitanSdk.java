/*
 * Keeps the SDK's start settings in static fields and starts or stops the controller once per
 * cycle, with the static application context as the guard. Callers set the customer id and disk
 * quota first, then call start, which passes them and the HTTP port to the controller and launches
 * it. stop shuts the controller down and clears the context so that start can run again.
 */
package vip.z4k.android.sdk;

import android.content.Context;
import android.util.Log;

import vip.z4k.android.sdk.control.TitanController;

public class TitanSdk {

    /**
     * Non-null exactly while the SDK is started; start and stop both decide what to do from it.
     */
    private static Context appContext = null;
    private static int customerId = 0;
    private static int diskQuota = 0;
    /**
     * No setter for it exists here, so start always passes 0.
     */
    private static int httpPort = 0;

    /**
     * SDK 启动，需先设置客户ID(customerId)
     * @param context
     */
    public static synchronized void start(Context context)
    {
        Log.d("TitanSDK", String.format("start: enter. version=%s", "1.6.2"));
        if (appContext != null) { // 包含已经启动的情况，退出
            Log.d("TitanSDK", "start: leave, service started.");
        }
        else if (context == null) {
            Log.d("TitanSDK", "start: invalid ctx(nil)"); // 无效的app环境，退出
        }
        else if (customerId == 0) {
            int error = customerId;
            Log.d("TitanSDK", String.format("start: invalid token(%#x)", error));

        }
        else {
            // The context is stored before the controller launches, so a second start call only
            // logs, even while the controller is still spinning up.
            appContext = context;

            TitanController controller = TitanController.getInstance(appContext);
            controller.setCustomerId(customerId);
            controller.setDiskQuota(diskQuota);
            controller.setHttpPort(httpPort);
            controller.start2();

            Log.d("TitanSDK", "start: leave.");
        }
    }
    /**
     * 停止服务
     * 停止后，可再次调用 start 开启服务
     */
    public static synchronized void stop()
    {
        Log.d("TitanSDK", "stop: enter.");

        if (appContext != null) {
            TitanController.getInstance(appContext).stop();
            // Clearing the context lets a later start call take the full path again.
            appContext = null;

            Log.d("TitanSDK", "stop: leave.");
        }
    }

    /**
     * 调用 start 方法之前，才有意义
     * @param customerId
     */
    public static void setCustomerId(int customerId) {
        TitanSdk.customerId = customerId;
    }

    /**
     * 设置本地缓存大小。
     * 调用 start 方法之前，才有意义
     * @param diskQuota
     */
    public static void setDiskQuota(int diskQuota) {
        TitanSdk.diskQuota = diskQuota;
    }

}
