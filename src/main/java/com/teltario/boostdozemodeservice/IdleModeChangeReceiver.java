/*
 * Turns each idle-mode change broadcast into message 5, delayed and merged by
 * sendMessageWithWakeLock.
 */
package com.teltario.boostdozemodeservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class IdleModeChangeReceiver extends BroadcastReceiver {
    private BoostDozeModeService service;

    IdleModeChangeReceiver(BoostDozeModeService mService) {
        this.service = mService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The intent is not read; the handler asks PowerManager for the current mode.
        service.sendMessageWithWakeLock(5, 0);
    }
}
