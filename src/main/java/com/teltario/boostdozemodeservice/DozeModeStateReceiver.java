/*
 * Starts BoostDozeModeService at boot, but only on devices without a significant-motion sensor.
 * Where that sensor exists, the receiver returns before looking at the intent. The service learns
 * the cause through the receive_type extra.
 */
package com.teltario.boostdozemodeservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

public class DozeModeStateReceiver extends BroadcastReceiver {

    private final String TAG = "DozeModeStateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        SensorManager sensorManager =
                (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
        // The sensor check runs first for every broadcast, so the action is read only on devices
        // lacking the sensor.
        if (sensor == null) {
            Log.i(TAG, "Device didn't have SigMotionSensor, enable DozeMode boost service");
        } else {
            Log.i(TAG, "Has SignificantMotionSensor, exit boostDozeModeService");
            return;
        }

        int type = 0;
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.i(TAG, "onReceive action.BOOT_COMPLETED");

            type = 1;
        }
        // type stays 0 for any action but boot completed, so other broadcasts start nothing.
        if (type > 0) {
            Log.d(TAG, "onReceive startService receive_type: " + 1);
            Intent intent2 = new Intent(context, BoostDozeModeService.class);
            intent2.putExtra("receive_type", 1);
            context.startService(intent2);
        }

    }
}
