/*
 * Runs as an Android service that, when created, puts itself in the foreground on Android 8.0 and
 * later, sets the SDK's customer id, disk quota and controller vendor, and then starts the SDK.
 * Destroying it stops the SDK. Binding is refused by returning null, so clients can only start and
 * stop it.
 */
package io.obsavex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import vip.z4k.android.sdk.TitanSdk;
import vip.z4k.android.sdk.control.TitanController;

public class TitanService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Service onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, String.format("Service onCreate: target=%d, os=%d",
            getApplicationInfo().targetSdkVersion, Build.VERSION.SDK_INT));

        // Below Android 8.0 no channel or foreground notification is created, and the SDK still
        // starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "Service onCreate: startForeground");

            int id = 1;
            String channel = String.valueOf(id);
            // The channel id is the notification id as text, "1"; IMPORTANCE_NONE keeps the
            // channel's notifications from showing or making sound.
            NotificationChannel notificationChannel = new NotificationChannel(channel, "channel", NotificationManager.IMPORTANCE_NONE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            startForeground(id, new Notification.Builder(this, channel)
                .setContentTitle("title")
                .setContentText("content")
                .build());
        }

        // Customer id and disk quota must be set before TitanSdk.start, which reads them only when
        // it actually starts; a customer id of zero would make start log and return without
        // starting.
        TitanSdk.setCustomerId(0x00010018);
        TitanSdk.setDiskQuota(2000);
        TitanController.getInstance(getApplication())
            .setVendor("titan/00010018");

        TitanSdk.start(getApplication());

        Log.d(TAG, "Service onCreate ok");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service onDestroy");
        TitanSdk.stop();
        Log.d(TAG, "Service onDestroy ok");
    }

    private static final String TAG = "TitanService";
}
