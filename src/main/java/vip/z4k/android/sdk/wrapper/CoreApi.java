/*
 * Wraps a native core library that is loaded at runtime. loadLoader finds and loads the loader
 * .so, which sets the volatile loaded flag. After that, most wrapper methods forward to a native
 * call only while loaded is true, and otherwise return a sentinel such as -1, an empty string, 0
 * or false. init takes effect only after a successful load: it picks a usable root directory,
 * hands package, native library path, root and configs to the core, and pushes the current network
 * type. It then starts battery and network receivers plus a shared periodic timer that keep
 * feeding state to the core, and shutdown removes these before releasing the core.
 */
package vip.z4k.android.sdk.wrapper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import lib.runtime.support.compat.error.report.util.ErrorReporter;
import vip.z4k.android.sdk.receiver.BatteryReceiver;
import vip.z4k.android.sdk.receiver.NetworkReceiver;
import vip.z4k.android.sdk.util.Logger;
import vip.z4k.android.sdk.util.NetworkUtil;

/**
 * Core API Class for TitanSDK
 */
public class CoreApi
{
    /**
     * Set by registerBatteryReceiver and cleared only after a successful unregister, so a second
     * unregister call is skipped.
     */
    private BatteryReceiver batteryReceiver;
    private NetworkReceiver networkReceiver;
    /**
     * Written by loadLibrary, possibly on the loader thread, and read from receiver callbacks and
     * the timer thread, so it is volatile to make the update visible across threads.
     */
    private volatile boolean loaded = false;

    // jni库查找目录
    private String loaderDir = "";

    /**
     * 使用指定目录，如果可用，则直接返回，否则返回默认目录
     */
    private String resolveDir(String pkg, String requestDir) {
        // check requestDir
        String suggesttedDir = requestDir;
        // A null requestDir makes this constructor throw NullPointerException, which init does not
        // catch.
        File f = new File(suggesttedDir);
        boolean requestDirValid = false;
        // An existing path is accepted only with read, write and execute access; for example, an
        // existing read-only directory falls back to the package files directory.
        if (f.exists()) {
            if (f.canExecute() && f.canWrite() && f.canRead()) {
                requestDirValid = true;
            }
        } else {
            // mkdir creates only the last path component, so a request whose parent does not exist
            // also falls back.
            if (f.mkdir()) {
                requestDirValid = true;
            }
        }

        if (!requestDirValid) {
            suggesttedDir = "/data/data/" + pkg + "/files";
        }

        return suggesttedDir;
    }

    /**
     * 运行该程序的目标手机是否是Android O或更高，在此系统上的应用是否进行了重新编译
     *
     * @param log 是否打印对应信息
     *
     * @return
     *         <li>true,Android O或更高，且应用已重新编译</li>
     *         <li>false,其他状态</li>
     */
    private boolean isOreoCompatible(Context ctx, boolean log)
    {
        boolean compatible = false;
        int systemSdkVersion = Build.VERSION.SDK_INT;
        int targetSdkVersion = ctx.getApplicationInfo().targetSdkVersion;

        // Both the running OS and the app's targetSdkVersion must be at least O; for example,
        // target 25 on an O device gives false.
        if (systemSdkVersion >= Build.VERSION_CODES.O && targetSdkVersion >= Build.VERSION_CODES.O)
            compatible = true;

        if (log)
            Log.d("TitanSDK", String.format("[javadns] target=%d, os=%d, enable=%b", targetSdkVersion, systemSdkVersion, compatible));

        return compatible;
    }

    public int release()
    {
        // -1 is the not-loaded result here and in the other int wrappers, so callers cannot tell
        // it apart from a native -1.
        int iRet = -1;

        if (loaded)
        {
            iRet = releaseCore();
        }

        return iRet;
    }

    public int applyQuota(int quota)
    {
        int iRet = -1;

        if(loaded)
        {
            iRet = setQuota( quota );
        }

        return iRet;
    }

    public int isCoreThread(String threadName)
    {
        int iRet = -1;

        if(loaded)
        {
            iRet = checkIsCoreThread(threadName);
        }

        return iRet;
    }

    public int initCore(String pkg, String libDir , String rootDir , String configs)
    {
        int iRet = -1;

        if(loaded)
        {
            iRet = initCoreV5(pkg, libDir, rootDir, configs);
        }

        return iRet;
    }

    /**
     * Returns the input url unchanged when the library is not loaded; pn is passed as the native
     * second argument and the three paths follow it.
     */
    public String getUrl(String url, String path1 , String path2 , String pn , String path3)
    {
        if(loaded)
        {
            url = getUrlV3(url, path1, path2, pn, path3);
        }

        return url;
    }

    public void registerNetworkReceiver(Context context)
    {
        // Each call builds a new receiver and replaces the field, so unregisterNetworkReceiver
        // removes only the most recent one.
        networkReceiver=new NetworkReceiver(new NetworkReceiver.NetworkListener()
        {
            @Override
            public void onNetworkChanged(int networkType)
            {
                if(loaded)
                {
                    setNetWork(networkType);
                }
            }
        });

        // Broadcasts for CONNECTIVITY_ACTION are delivered to this context-registered receiver,
        // which forwards the new type to the core while loaded.
        IntentFilter netFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver,netFilter);
    }

    public void init(Context context, String path, String configs)
    {
        // The DNS mode is pushed only if the library is already loaded, so loadLoader must finish
        // first; after an asynchronous load that is still running, this call and initCore below
        // are silently skipped.
        if(loaded)
        {
            setJavadns(isOreoCompatible(context, true), (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        }

        String rootDir = this.resolveDir(context.getPackageName(), path);

        Log.d("TitanSDK", String.format("[init] validRoot=%s", rootDir));

        try {

            String libPath = "";

            // An empty or null loaderDir means the library came from the APK, so the app's
            // nativeLibraryDir is passed to the core instead.
            if (this.loaderDir == null || "".equals(this.loaderDir)) {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
                libPath = ai.nativeLibraryDir;
            } else {
                libPath = this.loaderDir;
            }

            // The native result code is ignored; a failed core init still leaves the receivers and
            // timer below running.
            this.initCore(context.getPackageName(), libPath, rootDir, configs);

        } catch(PackageManager.NameNotFoundException ex) {
            ErrorReporter.report(ex);
        }

        // get network type
        int networkType = NetworkUtil.getNetworkType(context);
        // Pushes the current network type once, because the receiver only reports later changes.
        updateNetwork(networkType);

        registerBatteryReceiver(context);

        registerNetworkReceiver(context);

        // Only the first schedulePeriodicUpdate call across all instances starts polling.
        schedulePeriodicUpdate(context);
    }

    /**
     * With sync true the body runs on the calling thread, so loaded is settled when this returns;
     * otherwise start() runs it on a new thread and callers must not rely on loaded right away.
     */
    public void loadLoader(final Context context, boolean sync)
    {
        Thread thread = new Thread()
        { 	public void run()
        {
            try
            {
                // 加载jni库优先级
                // 1. 调用者指定的目录
                // 2. apk lib目录
                // 3. /system/lib目录
            	boolean bLoaded = false;

                // 指定目录
                if (loaderDir != null && !"".equals(loaderDir)) {
                    // 使用library目录
                    String fullPath = loaderDir + "/libtitan-loader.so";
                    File f = new File(fullPath);
                    // The file must exist, be a regular file and be readable before a load is
                    // attempted; otherwise the code falls through to the APK and system paths.
                    if (f.exists() && f.isFile() && f.canRead()) {

                        Log.d("TitanSDK", "loadlibrary: try titan-loader.so at " + loaderDir);

                        bLoaded = loadLibrary(fullPath);

                        // 如果是可移动设备，则有可能需要拷贝到data分区
                        boolean needRedirect = false;
                        // Only these shared-storage prefixes trigger the copy fallback; for
                        // example, loaderDir "/sdcard/libs" gives
                        // "/sdcard/libs/libtitan-loader.so", which matches the first prefix.
                        if (fullPath.startsWith("/sdcard") || fullPath.startsWith("/mnt/sdcard") || fullPath.startsWith("/storage/emulated")) {
                            // 可移动设备
                            needRedirect = true;
                        }

                        // 如果可移动设备加载失败，则拷贝到data分区
                        if (!bLoaded && needRedirect) {
                            // A private app directory; the copy there is loaded instead of the
                            // shared-storage file.
                            File dir = context.getDir("titan-loader", Context.MODE_PRIVATE);
                            String newParent = dir.getAbsolutePath();
                            String newPath = newParent + "/libtitan-loader.so";

                            // copyFile takes the destination first; an existing copy at newPath is
                            // overwritten on each attempt.
                            if (copyFile(newPath, fullPath)) {
                                Log.d("TitanSDK", "loadlibrary: try titan-loader.so at " + newParent);
                                bLoaded = loadLibrary(newPath);
                            } else {
                                Log.e("TitanSDK", String.format("loadlibrary: copyFile failed, %s -> %s", fullPath, newPath));
                            }
                        }

                    } else {
                        Log.e("TitanSDK", "loadlibrary: titan-loader.so not found at " + loaderDir);
                    }

                    Log.d("TitanSDK", String.format("loadlibrary: try titan-loader.so at %s -> %b", loaderDir, bLoaded));
                }

                // Reached when no custom directory is set or every attempt there failed; the APK
                // directory is tried before /system/lib.
                if (!bLoaded) {
                    // 获取apk lib目录
                    PackageManager pm = context.getPackageManager();
                    ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
                    String fullPath = ai.nativeLibraryDir + "/libtitan-loader.so";
                    File f = new File(fullPath);

                    // 获取System/lib目录
                    File dyn = new File("/system/lib/libtitan-loader.so");

                    // The result of loadLibrary is not checked here, because the outcome is
                    // recorded in loaded.
                    if (f.exists()) {
                        Log.d("TitanSDK", "loadlibrary: try titan-loader.so at " + ai.nativeLibraryDir);
                        loadLibrary(fullPath);
                    } else if(dyn.exists()) {
                        Log.d("TitanSDK", "loadlibrary: try titan-loader.so at /system/lib !");
                        loadLibrary("/system/lib/libtitan-loader.so");
                    } else {
                        Log.e("TitanSDK", "loadlibrary: titan-loader.so not found at " + fullPath);
                        Log.e("TitanSDK", "loadlibrary: titan-loader.so not found at " + "/system/lib/libtitan-loader.so");
                    }
                }

            } catch (PackageManager.NameNotFoundException ex) {
                ErrorReporter.report(ex);
            }
        }
        };

        // run() and start() execute the same body; only the thread differs.
        if(sync) thread.run(); else thread.start();
    }

    /**
     * Returns false if src is missing, not a regular file or unreadable, or if any Throwable
     * occurs while copying; a partially written dest may remain after a failure.
     */
    public boolean copyFile(String dest, String src) {
        boolean bOk = true;

        try {
            File srcFile = new File(src);
            if (!srcFile.exists() || !srcFile.isFile() || !srcFile.canRead()) {
                Log.e("TitanSDK", String.format("copyFile failed: invalid src: %s -> %s", src, dest));
                return false;
            }

            // try-with-resources closes both streams even when read or write throws;
            // FileOutputStream truncates an existing dest.
            try (FileInputStream fi = new FileInputStream(src); // 以byte流的方式打开文件
                 FileOutputStream fo = new FileOutputStream(dest)) { // 以byte流的方式打开文件
                byte[] buf = new byte[1024];
                int cnt = -1;
                // read returns -1 only at end of stream, and cnt bytes are written each pass, so a
                // 2500-byte file takes three writes of 1024, 1024 and 452 bytes.
                while(-1 != (cnt=fi.read(buf))) // 循环从输入流读取 buffer字节
                {
                    fo.write(buf, 0, cnt);
                }

                fo.flush();// 刷新输出缓冲区
            }

            Log.e("TitanSDK", String.format("copyFile ok: %s -> %s", src, dest));
        } catch(Throwable tr) {
            Log.e("TitanSDK", String.format("copyFile failed: error: %s -> %s", src, dest), tr);
            bOk = false;
        }

        return bOk;
    }

    public int updateNetwork(int networkType)
    {
        int iRet = -1;

        if(loaded)
        {
            iRet = setNetWork(networkType);
        }

        return iRet;
    }

    public String getCoreVersion()
    {
        String ver = "";

        if(loaded)
        {
            ver = versionCore();
        }

        return ver;
    }

    public void unregisterBatteryReceiver(Context context)
    {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the field is then left set and the error is only reported.
        if(batteryReceiver!=null) {
            try {
                context.unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
            } catch(IllegalArgumentException ex) {
                ErrorReporter.report(ex);
            }
        }
    }

    /**
     * Any load attempt overwrites loaded, so a later failed attempt clears a flag set by an
     * earlier success.
     */
    public boolean loadLibrary(String libfile)
    {
        boolean result = true;
        File testFile = new File(libfile);

        try {
            if(testFile.exists()) {
                // System.load needs an absolute path to the .so file, and all callers here build
                // one from a directory and the file name.
                System.load(libfile);
                loaded = true;
            } else {
                Logger.debug("TitanSDK","error cannot find jni library : " + libfile);
                loaded = false;
                result = false;
            }
        } catch(Exception ex) {
            ErrorReporter.report(ex);
            Logger.debug("TitanSDK","Exception error load titan-loader.so failed");
            loaded = false;
            result = false;
        } catch ( UnsatisfiedLinkError ex ){
            ErrorReporter.report(ex);
            Logger.debug("TitanSDK","Unstaisfiedlink error load titan-loader.so failed");
            loaded = false;
            result = false;
        }

        return result;
    }

    public int updateBattery(int level)
    {
        int iRet = -1;

        if(loaded)
        {
            iRet = setBattery(level);
        }

        return iRet;
    }

    public String getJniVersion()
    {
        String ver = "";

        if(loaded)
        {
            ver = versionJni();
        }

        return ver;
    }

    //for battery perceive
    public void registerBatteryReceiver(Context context)
    {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the last known state
        // right after registration, and later changes after that.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Like the network receiver, a repeated call replaces the field, and only the latest
        // instance can be unregistered.
        batteryReceiver= new BatteryReceiver(new BatteryReceiver.LevelListener()
        {
            @Override
            public void onLevelChanged(int level)
            {
                if(loaded)
                {
                    setBattery(level);
                }
            }
        });

        context.registerReceiver(batteryReceiver,filter);
    }

    //===============================native代码=====================
    public native int     setNetWork(int networkType);
    /**
     * These methods bind to symbols in the loaded library; calling any of them before System.load
     * succeeds throws UnsatisfiedLinkError, which is why the public wrappers check loaded first.
     */
    public native int     setBattery( int level );
    public native String  getPeerId();
    public native int     getUploadRlim();
    public native void    setUploadRlim(int rate);
    public native int     clearUploadRlim();
    public native String  versionJni();
    public native int     isP2pEnable();
    public native int     getDataPort();
    public native String  versionCore() ;
    public native int     releaseCore() ;
    public native int     setQuota(int quota);
    public native int     checkIsCoreThread(String threadName);
    public native int     initCoreV5(String pkg, String libDir, String rootDir, String configs);
    public native String getUrlV3(String cur, String which, String path1 , String path2, String path3);
    public native int     setJavadns(boolean enable, ConnectivityManager cm);
    public native boolean isConvertUrl();
    //===========================================================

    public String peerId()
    {
        // An empty string signals that the library is not loaded.
        String pid = "";
        if(loaded)
        {
            pid = getPeerId();
        }
        return pid;
    }

    public int isP2p()
    {
        if(loaded)
        {
            return isP2pEnable();
        }
        // 0 is returned when the library is not loaded.
        return 0;
    }

    public int dataPort()
    {
        if(loaded)
        {
            return getDataPort();
        }
        return -1;
    }

    /**
     * Does nothing when the library is not loaded, so callers get no sign that the limit was not
     * applied.
     */
    public void setUploadLimit(int rate)
    {
        if(loaded)
        {
            setUploadRlim(rate);
        }
    }

    public int getUploadLimit()
    {
        if(loaded)
        {
            return getUploadRlim();
        }
        return -1;
    }

    public int clearUploadLimit()
    {
        if(loaded)
        {
            return clearUploadRlim();
        }
        return -1;
    }

    public void unregisterNetworkReceiver(Context context)
    {
        if(networkReceiver!=null){
            try {
                context.unregisterReceiver(networkReceiver);
                networkReceiver=null;
            }catch(IllegalArgumentException ex){
                ErrorReporter.report(ex);
            }
        }
    }

    /**
     * This field is static, so only the first call from any instance creates the timer, and that
     * call's context is the one polled. Later calls do nothing until shutdown cancels it.
     */
    private static Timer timer=null;
    public void schedulePeriodicUpdate(final Context context) {
        if(timer==null)
        {
            timer=new Timer();
            // The first run is after 5000 ms, then every 10000 ms on the timer's own thread; the
            // task reads loaded from the instance that created it.
            timer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    if(loaded){
                        int networkType = NetworkUtil.getNetworkType(context);
                        setNetWork(networkType);//update every 10s
                    }
                }
            }, 5000, 10000);
        }
    }

    public void shutdown(Context context) {
        // Receivers and the timer are removed before release so their callbacks, which check only
        // loaded, stop calling into the core once it is released.
        unregisterBatteryReceiver(context);
        unregisterNetworkReceiver(context);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // release returns -1 without native work when nothing was loaded; loaded itself stays true
        // after release.
        release();
    }
    /**
     * false is returned when the library is not loaded.
     */
    public boolean shouldConvertUrl()
    {
        if(loaded){
            return isConvertUrl();
        }else{
            return false;
        }
    }
}
