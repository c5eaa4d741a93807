/*
 * Builds paths on the shared external storage root, which is read once when the class loads.
 */
package vip.z4k.android.sdk.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 外部存储路径
 */
public class StoragePaths {

    public final static String externalRoot = Environment.getExternalStorageDirectory().getPath();
    public final static String sdkRootDir = externalRoot + "/vipz4k";

    /**
     * Example: for package a.b the result is the external root followed by "/titan-a.b".
     */
    public static String getTitanDir(Context context) {
        return externalRoot + File.separator + "titan-" + context.getPackageName();
    }
}
