/*
 * Passes debug text unchanged to Android's Log.d under the given tag.
 */
package vip.z4k.android.sdk.util;

import android.util.Log;

/**
 * Thin wrapper over Log.d with no added behaviour.
 */
public class Logger {
    public static void debug(String tag, String text) {
        Log.d(tag, text);
    }
}
