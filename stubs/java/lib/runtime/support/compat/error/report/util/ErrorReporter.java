/*
 * Stand-in for the outside crash reporter that CoreApi calls, which can't be had here: it only
 * writes the throwable to the log.
 */
package lib.runtime.support.compat.error.report.util;

import android.util.Log;

public class ErrorReporter {
    public static void report(Throwable throwable) {
        Log.e("ErrorReporter", "reported", throwable);
    }
}
