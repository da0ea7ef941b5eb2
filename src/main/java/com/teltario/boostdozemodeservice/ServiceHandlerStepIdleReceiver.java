package com.teltario.boostdozemodeservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Battery changes are forwarded as message 3 with the plugged state, and the alarm's own
 * step-idle broadcast as message 4.
 */
final class ServiceHandlerStepIdleReceiver extends BroadcastReceiver {
    private BoostDozeModeService service;

    /**
     * Every broadcast is handed to the service under its wake lock rather than handled here.
     */
    ServiceHandlerStepIdleReceiver(BoostDozeModeService mService) {
        this.service = mService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // A missing EXTRA_PLUGGED reads as 0, which means on battery, so the service treats it
            // as unplugged.
            service.sendMessageWithWakeLock(3, intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
        } else {
            // The only other action registered is the alarm's own step-idle broadcast.
            service.sendMessageWithWakeLock(4, 0);
        }
    }
}
