/*
 * Keeps one shared controller that collects the SDK configuration in a map. When started, it turns
 * the map into JSON and hands it, on a new thread, to ServiceConnector, which launches
 * SupervisorService with it. The customer id and vendor setters write straight into the map, while
 * disk quota and HTTP port are copied in only by start2, so every setter must run before start2 to
 * take effect. The static started flag makes stop contact the connector only after a start.
 */
package vip.z4k.android.sdk.control;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import vip.z4k.android.sdk.storage.StoragePaths;

public class TitanController {

    private static boolean initialized = false;
    private static TitanController instance;
    private Context context;
    private int customerId = 0;
    /**
     * Default used when no setter runs; TitanSdk always overwrites it with its own value, which
     * itself defaults to 0.
     */
    private int diskQuota = 1000;
    private int httpPort = 0;
    private static boolean started;

    private int pauseTimeout = 0;
    private int sleepTimeout = 0;

    private ArrayList<String> bypassKeys = new ArrayList<>();
    private String vendor = "vipz4k";
    private String label = "";
    private ArrayList<String> cacheDomains = new ArrayList<>();
    /**
     * Raw map from keys to values; JSONObject turns the lists into JSON arrays and the ints into
     * JSON numbers.
     */
    private HashMap config = new HashMap();

    private TitanController(Application application) {
        this.context = application.getApplicationContext();
    }

    public TitanController(Context context) {
        this.context = context;
    }

    /**
     * The first getInstance call of either overload builds the instance, and later calls ignore
     * their argument, so the context from that first call is kept. An Application argument selects
     * this overload and stores its application context.
     */
    public static TitanController getInstance(Application application) {
        if (instance == null) {
            instance = new TitanController(application);
        }
        return instance;
    }

    public static TitanController getInstance(Context context) {
        if (instance == null) {
            instance = new TitanController(context);
        }
        return instance;
    }

    public void start2() {

        config.put("cache_httpdns_domains", cacheDomains);
        config.put("disk_quota", diskQuota);
        config.put("httpd_port", httpPort);
        config.put("pause_timeout", pauseTimeout);
        config.put("sleep_timeout", sleepTimeout);
        config.put("http_header_bypass_keys", bypassKeys);

        // The JSON is built on the calling thread, so setters called after this point do not reach
        // the service.
        final JSONObject json = new JSONObject(config);
        started = true;
        // The connector runs on a new thread, so start2 returns before the service is started or
        // bound.
        new Thread() {
            public void run() {
                ServiceConnector
                        .getInstance(context)
                        .start(
                                getPackageName(), StoragePaths.getTitanDir(context), json.toString());
            }
        }.start();
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
        config.put("customer_id", this.customerId);
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
        config.put("vendor", this.vendor);
    }

    public void stop() {
        if (started) {
            ServiceConnector.getInstance(this.context).stop();
        }
        // The flag is cleared even when nothing was started, so repeated stop calls do nothing.
        started = false;
    }

    public void setDiskQuota(int diskQuota) {
        this.diskQuota = diskQuota;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }
}
