/*
 * Runs on the service's background thread and maps each message code to a change in the alarm: 2
 * rereads the screen, 3 applies arg1 as the charging state, 4 rearms the alarm, and 5 rechecks the
 * idle mode. Alarms last 15 min, allowed while idle, during idle, 7.5 min otherwise, and 5 min
 * just after idle ends. A code with no case, such as 1, only reaches the wake-lock check at the
 * end.
 */
package com.teltario.boostdozemodeservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class ServiceHandler extends Handler {
    private BoostDozeModeService service;

    public ServiceHandler(BoostDozeModeService mService, Looper looper) {
        super(looper);
        this.service = mService;
    }

    @Override
    public final void handleMessage(Message message) {
        // Stays true unless case 5 finds the stored idle mode equal to PowerManager's.
        boolean idleModeChanged = true;
        switch (message.what) {
            case 2: {
                service.updateDisplayState();
                break;
            }
            case 3: {
                service.setChargingState(message.arg1 != 0);
                break;
            }
            // Rearming here keeps the step cycle going, with the length chosen by the current idle
            // mode.
            case 4: {
                service.cancelAlarm();
                if (service.inDeviceIdleMode) {
                    service.scheduleAlarm(900000L, true);
                } else {
                    service.scheduleAlarm(450000L, false);
                }
                break;
            }
            case 5: {
                boolean currentDeviceIdleMode = this.service.powerManager.isDeviceIdleMode();
                if (service.inDeviceIdleMode == currentDeviceIdleMode) {
                    idleModeChanged = false;
                }
                // The stored mode is updated before branching, so the next message 5 compares
                // against this value.
                service.inDeviceIdleMode = currentDeviceIdleMode;
                if (!this.service.inDeviceIdleMode) {
                    if (!this.service.screenOn) {
                        // Example: stored idle true, PowerManager now false, screen off:
                        // idleModeChanged stays true and the alarm is set for now + 300000 ms; a
                        // repeat report with no change would set 450000 ms instead.
                        if (idleModeChanged) {
                            Log.d("BoostDozeModeService", "mIdleModeChangeReceiver idle maintenace scheduleAlarmLocked 300000 ms");
                            service.cancelAlarm();
                            service.scheduleAlarm(300000L, false);
                        } else {
                            service.cancelAlarm();
                            service.scheduleAlarm(450000L, false);
                        }
                    } else {
                        // With the screen on and not idle, no alarm is kept.
                        service.cancelAlarm();
                    }
                } else {
                    Log.d("BoostDozeModeService", "mIdleModeChangeReceiver idle scheduleAlarmLocked 900000 ms");
                    service.cancelAlarm();
                    service.scheduleAlarm(900000L, true);
                }
                break;
            }
        }
        // Releases the wake lock taken when the message was sent, once the work is done and before
        // its timeout, unless a later message sent under the same lock still waits.
        if (service.wakeLock.isHeld() && !hasMessages(1) && !hasMessages(2) && !hasMessages(3)
                && !hasMessages(4) && !hasMessages(5)) {
            service.wakeLock.release();
        }
    }
}
