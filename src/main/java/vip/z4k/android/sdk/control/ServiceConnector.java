/*
 * Starts, binds, unbinds and stops SupervisorService for the SDK through one shared instance,
 * whose context is replaced on every getInstance call. start restarts the service with the JSON
 * configuration as an extra and binds to it. The connection callback stores the service's
 * RemoteControl interface in a static field, and sets it back to null on disconnect.
 */
package vip.z4k.android.sdk.control;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;

import lib.runtime.support.compat.error.report.util.ErrorReporter;
import vip.z4k.android.sdk.service.RemoteControl;
import vip.z4k.android.sdk.service.SupervisorService;

public class ServiceConnector {

    private Context context;
    private static ServiceConnector instance;
    private boolean   stopped = false ;
    private static int retryCount = 0;
    private static HashMap<String, String> pendingTokens = new HashMap();
    private static RemoteControl service;
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder ser) {
            // Static, so the interface is shared by every instance; it is filled asynchronously,
            // some time after bindService returns.
            service = RemoteControl.RemoteControlStub.asInterface(ser);
        }

        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public ServiceConnector(Context context) {
        this.context = context;
    }

    public static ServiceConnector getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceConnector(context);
        }
        // The context is overwritten on each call, so stop and start use whichever context was
        // passed last.
        instance.context = context;
        return instance;
    }

    public int stop() {
        Intent intent = new Intent(context, SupervisorService.class);
        // Android throws IllegalArgumentException if this connection was never bound through this
        // context, as when the start thread has not bound yet; the service is stopped all the same.
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException ex) {
            ErrorReporter.report(ex);
        }
        // The service is stopped even when unbinding failed.
        context.stopService(intent);
        stopped = true;
        return 0;
    }


    /**
     * The service is stopped first and then started with the configs in the "cust_configs" extra,
     * which SupervisorService saves. bindService with BIND_AUTO_CREATE then leads to the callback
     * that fills service. The method returns 0 in every case.
     */
    public int start(String pkgName, String path, String configs) {
        Intent intent = new Intent(context, SupervisorService.class);
        context.stopService(intent);
        intent.putExtra("cust_configs", configs);
        context.startService(intent);
        context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
        return 0;
    }
}
