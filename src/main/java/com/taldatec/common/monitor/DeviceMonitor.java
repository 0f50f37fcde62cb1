/*
 * Process-wide singleton on the application context that, once started, caches device state from
 * broadcasts. Battery-changed broadcasts update the cached status and level, and any media mount
 * event refreshes the cached external storage state.
 */
package com.taldatec.common.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.taldatec.common.utils.GlobalConfig;

/**
 * 设备监控类,例如监听电池、存储卡
 */
public class DeviceMonitor {

    /**
     * volatile makes double-checked locking in getInstance publish a fully constructed instance to
     * other threads.
     */
    private static volatile DeviceMonitor instance;
    /**
     * Read once when the class is initialized; later changes to GlobalConfig.debug are not seen
     * here.
     */
    private static boolean debug = GlobalConfig.debug;
    private BatteryReceiver batteryReceiver;
    private MediaMountReceiver mediaReceiver;
    /**
     * Both battery fields stay 0 until the first battery broadcast, and fall back to 0 when an
     * extra is missing.
     */
    private int batteryStatus;
    private int batteryLevel;
    private Context context;
    /**
     * null until the first media broadcast arrives.
     */
    private String storageState;
    /**
     * Makes start register the receivers only once; later calls do nothing.
     */
    private boolean started = false;

    private DeviceMonitor(Context context) {
        this.context = context;
    }

    public static DeviceMonitor getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceMonitor.class) {
                if (instance == null) {
                    // The application context keeps the singleton from holding an Activity; the
                    // context passed to later calls is ignored.
                    instance = new DeviceMonitor(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    public void start() {
        if (!started) {
            started = true;
            batteryReceiver = new BatteryReceiver();
            // ACTION_BATTERY_CHANGED is sticky, so the current battery state is delivered right
            // after registration.
            context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            mediaReceiver = new MediaMountReceiver();
            IntentFilter mediaFilter = new IntentFilter();
            mediaFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
            mediaFilter.addAction(Intent.ACTION_MEDIA_SHARED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            // Media broadcasts carry a file: data URI, so without this scheme the filter would
            // match none of them.
            mediaFilter.addDataScheme("file");
            context.registerReceiver(mediaReceiver, mediaFilter);
        }
    }

    public class MediaMountReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (debug) {
                Bundle extras = intent.getExtras();
                StringBuilder stringBuilder = new StringBuilder();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        stringBuilder.append(key).append("=").append(extras.get(key)).append(" ");
                    }
                }
                Log.d("DeviceMonitor", "MediaMountReceiver onReceive Action: " + action + " Extras:" + stringBuilder.toString());
            }
            long timeBegin = System.nanoTime();
            // The state is re-read from Environment on every event rather than derived from the
            // action.
            storageState = Environment.getExternalStorageState();
            if (debug) {
                Log.d("MediaMountReceiver", storageState + " take(ns) " + (System.nanoTime() - timeBegin));
            }
        }
    }

    public class BatteryReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                if (debug) {
                    // Logs the values from before this broadcast, since they are read before the
                    // update below.
                    Log.d("DeviceMonitor", "Battery status " + batteryStatus + " level " + batteryLevel);
                }

                batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            }
        }
    }
}
