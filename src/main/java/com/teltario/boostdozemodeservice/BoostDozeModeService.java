/*
 * Keeps an exact wakeup alarm armed that sends the device-idle step broadcast while the screen is
 * off and the battery is not charging, and cancels it otherwise. Display and idle-mode callbacks
 * and start commands post a message through sendMessageWithWakeLock to a ServiceHandler on a
 * background thread. That handler then calls updateDisplayState, setChargingState, cancelAlarm and
 * scheduleAlarm. The fields charging, screenOn and inDeviceIdleMode hold the last seen state, and
 * alarmTriggerTime records whether an alarm is pending.
 */
package com.teltario.boostdozemodeservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;

public class BoostDozeModeService extends Service {

    private DisplayManager displayManager;

    boolean charging;
    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;
    /**
     * Elapsed-realtime time of the pending alarm, or 0 when none is armed.
     */
    private long alarmTriggerTime;
    boolean inDeviceIdleMode;
    boolean screenOn;

    PowerManager powerManager;
    private Display display;
    private ServiceHandler serviceHandler;
    public PowerManager.WakeLock wakeLock;

    private BroadcastReceiver idleModeChangeReceiver = new IdleModeChangeReceiver(this);
    private final BroadcastReceiver stepIdleReceiver = new ServiceHandlerStepIdleReceiver(this);

    private final DisplayManager.DisplayListener displayListener =
            new DisplayStateListener(this);

    final void cancelAlarm() {
        // Only a nonzero time means an alarm is pending, so repeated calls skip AlarmManager.
        if (alarmTriggerTime != 0L) {
            alarmTriggerTime = 0L;
            alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * Posts message what with arg1 value to the handler thread after 1 s, keeping the CPU awake
     * for up to 2 s so the delayed message can run; ServiceHandler releases the lock early once
     * its queue is empty.
     */
    void sendMessageWithWakeLock(int what, int value) {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock.acquire(2000);
        Message argMessage = serviceHandler.obtainMessage();
        argMessage.what = what;
        argMessage.arg1 = value;
        // Drops any pending message of the same kind, so a burst of events within 1 s is handled
        // once, with the latest arg1.
        serviceHandler.removeMessages(argMessage.what);
        serviceHandler.sendMessageDelayed(argMessage, 1000);
    }

    /**
     * time is a delay in ms on the elapsed-realtime clock, which counts during sleep; e.g. 450000
     * sets alarmTriggerTime to now + 7.5 min.
     */
    void scheduleAlarm(long time, boolean allowWhileIdle) {
        alarmTriggerTime = SystemClock.elapsedRealtime() + time;
        // Plain exact alarms are deferred during Doze, so the allow-while-idle form is needed for
        // an alarm meant to fire while idle.
        if (allowWhileIdle) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTriggerTime,
                    alarmIntent);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTriggerTime,
                    alarmIntent);
        }
    }

    /**
     * Acts only when the charging state flips, so repeated reports of the same state leave the
     * alarm alone.
     */
    final void setChargingState(boolean batteryCharging) {
        if (!batteryCharging && charging) {
            charging = false;
            // Unplugged with the screen off and not idle arms the 7.5 min alarm; while idle any
            // pending alarm stays as it is.
            if (!inDeviceIdleMode && !screenOn) {
                cancelAlarm();
                scheduleAlarm(450000L, false);
            }
        } else if (batteryCharging && !charging) {
            charging = batteryCharging;
            cancelAlarm();
        }
    }

    final void updateDisplayState() {
        boolean state;
        // Any display state other than STATE_ON, such as off or dozing, counts as screen off.
        display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        state = display.getState() == Display.STATE_ON;
        if (!state) {
            screenOn = false;
            // Each screen-off report while on battery restarts the 7.5 min countdown from now.
            if (!charging) {
                cancelAlarm();
                scheduleAlarm(450000L, false);
            }
        } else {
            screenOn = true;
            cancelAlarm();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The handler thread and, below, the wake lock must exist before any receiver or listener
        // is registered, since their callbacks post to serviceHandler and use wakeLock.
        HandlerThread handlerThread = new HandlerThread("BoostDozeModeThread");
        handlerThread.start();
        serviceHandler = new ServiceHandler(this, handlerThread.getLooper());

        // Only receivers registered at run time get the broadcast, none from a manifest.
        Intent intent = new Intent("com.android.server.device_idle.STEP_IDLE_STATE").setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        // This one PendingIntent serves every schedule and cancel, so a new alarm replaces the
        // previous one.
        alarmIntent = PendingIntent.getBroadcast(getApplication(), 0, intent, 0);

        BatteryManager mBatteryManager
                = (BatteryManager) getApplication().getSystemService(Context.BATTERY_SERVICE);
        charging = mBatteryManager.isCharging();

        // get the AlarmManager instance
        alarmManager = (AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE);

        powerManager = (PowerManager) getApplication().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BoostDozeModeService");
        // Interactive state serves as screen-on until the first display callback runs
        // updateDisplayState.
        screenOn = powerManager.isInteractive();

        IntentFilter filter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        getApplication().registerReceiver(idleModeChangeReceiver, filter);

        displayManager = (DisplayManager) getApplication().getSystemService(Context.DISPLAY_SERVICE);
        // A null handler delivers display callbacks on the main thread's looper; they only post
        // messages onward.
        displayManager.registerDisplayListener(displayListener, null);

        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentfilter.addAction("com.android.server.device_idle.STEP_IDLE_STATE");
        // The action the alarm sends is also received here, so each firing comes back into this
        // service.
        getApplication().registerReceiver(stepIdleReceiver, intentfilter);
    }

    @Override
    public void onDestroy() {
        if (idleModeChangeReceiver != null) {
            getApplication().unregisterReceiver(idleModeChangeReceiver);
        }
        getApplication().unregisterReceiver(stepIdleReceiver);
        displayManager.unregisterDisplayListener(displayListener);
        // Quitting the looper discards still-pending messages, so no handler work runs after
        // destroy.
        serviceHandler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A positive receive_type becomes the message code, e.g. 1 from DozeModeStateReceiver
            // at boot; 0 or a missing extra posts nothing.
            int receiveType = intent.getIntExtra("receive_type", 0);
            if (receiveType > 0) {
                sendMessageWithWakeLock(receiveType, 0);
            }
        }
        // A sticky service restarted after being killed may get a null intent, which the check
        // above allows for.
        return Service.START_STICKY;
    }
}
