/*
 * Forwards display changes to the service as message 2, which the handler turns into an
 * updateDisplayState call.
 */
package com.teltario.boostdozemodeservice;

import android.hardware.display.DisplayManager;
import android.view.Display;

final class DisplayStateListener implements DisplayManager.DisplayListener {
    private BoostDozeModeService service;

    DisplayStateListener(BoostDozeModeService mService) {
        this.service = mService;
    }

    @Override
    public final void onDisplayAdded(int displayId) {
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        // Only the default display matters; bursts of changes are merged by the 1 s delay in
        // sendMessageWithWakeLock.
        if (displayId == Display.DEFAULT_DISPLAY) {
            service.sendMessageWithWakeLock(2, 0);
        }
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
    }
}
