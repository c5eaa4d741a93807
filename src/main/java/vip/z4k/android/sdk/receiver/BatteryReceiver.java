/*
 * Turns a battery broadcast into a percentage and passes it to the listener given at construction.
 */
package vip.z4k.android.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryReceiver extends BroadcastReceiver {
    private LevelListener listener;

    public BatteryReceiver(LevelListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Example: level 45 on scale 50 gives 90. A result of 0 or less, or of 100 or more, is
        // reported as 100.
        level = level * 100 / scale;
        if (level <= 0 || 100 <= level) {
            level = 100;
        }

        if (null != this.listener) {
            listener.onLevelChanged(level);
        }
    }

    /**
     * Receives levels from 1 to 100; with a null listener, broadcasts are ignored.
     */
    public interface LevelListener {
        void onLevelChanged(int level);
    }
}
