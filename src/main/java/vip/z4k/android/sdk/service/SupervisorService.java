/*
 * Hosts the native core (CoreApi) in a service that clients start with a JSON configuration and
 * bind to for the RemoteControl interface. Each start command saves that configuration to shared
 * preferences, or restores it when the system restarts the sticky service with a null intent. It
 * then launches the core once on a background thread that loads the loader, initialises the core
 * with the storage directory and configuration, and deletes the old sdkRootDir folder. Destroying
 * the service shuts the core down, and the binder forwards each call to the core.
 */
package vip.z4k.android.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import java.io.File;

import vip.z4k.android.sdk.storage.StoragePaths;
import vip.z4k.android.sdk.wrapper.CoreApi;

public class SupervisorService extends Service {
    /**
     * Static, so the latest configuration outlives this instance and is read later by the startup
     * thread.
     */
    private static String customConfigs = "{}";
    private int customPrefix = 1;
    private CoreApi core;
    /**
     * Kept so the anonymous thread and the binder can pass the service as a context.
     */
    private SupervisorService self = this;
    /**
     * Static, so another instance in the same process skips startCore until stopCore clears the
     * flag.
     */
    private static boolean started = false;
    private String fallbackConfig = "{}";

    private int timeout = 1000;

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // Read on every bind, defaulting to 1; ServiceConnector's intent carries only
            // cust_configs, so through it the value stays 1.
            this.customPrefix = intent.getIntExtra("cust_prefix", 1);
        }
        return binder;
    }

    /**
     * 服务创建（进程创建）
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.core = new CoreApi();
        Log.d(TAG, "Create Service");
    }

    /**
     * 服务销毁
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroy Service");
        this.stopCore();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        this.syncConfig(intent);
        this.startCore();
        // START_STICKY makes the system recreate the service after it is killed and call
        // onStartCommand with a null intent, which syncConfig handles by restoring the saved
        // configuration.
        return Service.START_STICKY;
    }

    private void syncConfig(Intent intent) {
        if (intent != null) {
            customConfigs = intent.getStringExtra("cust_configs");
            // An intent without the extra resets the configuration to "{}" and leaves the saved
            // copy untouched.
            if (customConfigs == null) {
                customConfigs = "{}";
            }
            else {
                // commit writes synchronously, so the stored copy exists before this method
                // returns and can be restored after a restart.
                getSharedPreferences("titan_sp_cust_configs", MODE_PRIVATE)
                        .edit()
                        .putString("titan_sp_cust_configs_key", customConfigs)
                        .commit();
                Log.d(TAG, String.format("save config: %s", customConfigs));
            }
        }
        else {
            customConfigs = this.getSharedPreferences("titan_sp_cust_configs", MODE_PRIVATE)
                    .getString("titan_sp_cust_configs_key", "{}");
            Log.d(TAG, String.format("restore config: %s", customConfigs));
        }
    }

    private void startCore() {
        // The flag is set before the thread runs, so another onStartCommand while the core is
        // loading does not launch a second thread.
        if (!started) {
            started = true;
            try {
                // The catch blocks below cover only creating and starting the thread; errors
                // thrown inside run are not caught by them.
                new Thread() {
                    public void run() {
                        core.loadLoader(self, true);
                        Log.d(TAG, "root=" + StoragePaths.getTitanDir(self));
                        // init runs after loadLoader on the same thread, so the loader step
                        // finishes before the core is initialised.
                        core.init(self, StoragePaths.getTitanDir(self), customConfigs);

                        try {
                            // Only files directly inside the old folder are deleted, so the folder
                            // delete returns false if any subfolder or undeleted file remains.
                            File oldFolder = new File(StoragePaths.sdkRootDir);
                            if (oldFolder.exists()) {
                                File[] fileLagecys = oldFolder.listFiles();
                                if (fileLagecys != null && fileLagecys.length > 0) {
                                    for (File fileLagecy : fileLagecys) {
                                        boolean remove = fileLagecy.delete();
                                        Log.d(TAG, String.format("fileLagecy=%s, remove=%s", fileLagecy.getAbsolutePath(), remove));
                                    }
                                }

                                boolean remove = oldFolder.delete();
                                Log.d(TAG, String.format("dirLagecy=%s, remove=%s", oldFolder.getAbsolutePath(), remove));
                            }
                        }
                        catch (Throwable t) {
                            Log.e(TAG, "remove lagecy error...", t);
                        }

                    }
                }.start();
            } catch (UnsatisfiedLinkError link) {
                link.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void stopCore() {
        if (started) {
            // shutdown runs only after startCore, and clearing the flag lets a later start command
            // launch the core again.
            this.core.shutdown(this);
            started = false;
        }
    }

    /**
     * Each method forwards to the CoreApi created in onCreate. init also looks up the app's native
     * library directory and returns -1 if the package cannot be found.
     */
    private final RemoteControl.RemoteControlStub binder = new RemoteControl.RemoteControlStub() {
        public int release() {
            return core.release();
        }

        public int applyQuota(int quota) {
            return core.applyQuota(quota);
        }

        public int isCoreThread(String name) {
            return core.isCoreThread(name);
        }

        public int init(String pkg, String rootDir, String configs) {
            int result = -1;
            try {
                result = core.initCore(
                        pkg, self.getPackageManager().getApplicationInfo(self.getPackageName(), 0).nativeLibraryDir, rootDir, configs);
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return result;
        }

        public String getUrl(String raw, String cookie, String referer, String mime, String formatId) {
            return core.getUrl(raw, cookie, referer, mime, formatId);
        }

        public int updateNetwork(int type) {
            return core.updateNetwork(type);
        }

        public String getCoreVersion() {
            return core.getCoreVersion();
        }

        public int updateBattery(int level) {
            return core.updateBattery(level);
        }

        public String getJniVersion() {
            return core.getJniVersion();
        }

        public int clearUploadLimit() {
            return core.clearUploadLimit();
        }

        public void setUploadLimit(int rate) {
            core.setUploadLimit(rate);
        }

        public int dataPort() {
            return core.dataPort();
        }

        public int getUploadLimit() {
            return core.getUploadLimit();
        }

        public int isP2p() {
            return core.isP2p();
        }

        public String peerId() {
            return core.peerId();
        }

        public boolean shouldConvertUrl() {
            return core.shouldConvertUrl();
        }
    };

    private static final String TAG = "SupervisorService";
}
