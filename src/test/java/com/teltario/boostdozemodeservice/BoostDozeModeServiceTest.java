/*
 * Robolectric tests that drive the boost doze service through boot, screen, battery, idle-mode and
 * step-idle alarm events, then check the one wakeup alarm it keeps. Each test starts the service
 * with the intent the boot receiver produced. It then changes device state through shadows and
 * calls settle, so broadcasts, the 1000 ms hold and the service's own thread all run before
 * asserting. The delays the tests expect are 450000 ms for a normal step and 900000 ms allowed
 * while idle. Leaving idle gives 300000 ms once, then 450000 ms again.
 */
package com.teltario.boostdozemodeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class BoostDozeModeServiceTest {
    /**
     * The action the alarm's PendingIntent must carry; the step-idle receiver forwards any
     * non-battery action as message 4.
     */
    private static final String STEP_IDLE = "com.android.server.device_idle.STEP_IDLE_STATE";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));

    /** Boots as Android does and returns the intent of the service that the receiver started. */
    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the manifest receiver;
        // getNextStartedService is null when nothing was started, which the sensor test relies on.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private ServiceController<BoostDozeModeService> start() {
        return Robolectric.buildService(BoostDozeModeService.class, boot()).create().startCommand(0, 1);
    }

    /** Delivers what is pending, lets the 1000 ms hold pass and runs the service's thread. */
    private void settle() {
        // Advances the main clock first, so work posted with a delay runs before the service
        // thread handles its messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Idling the main looper does not run the service's background looper, so it is found by
        // thread name and idled by hand.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("BoostDozeModeThread")) {
                shadowOf(looper).idle();
            }
        }
    }

    private void screen(int state) {
        // Screen changes come from display 0's state, not from screen broadcasts.
        shadowOf(app.getSystemService(DisplayManager.class).getDisplay(0)).setState(state);
        settle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        settle();
    }

    private void idleMode(boolean idle) {
        power.setIsDeviceIdleMode(idle);
        broadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
    }

    /**
     * Scheduling happens after settle has moved the clock, so elapsedRealtime plus the delay still
     * matches when checked.
     */
    private void assertAlarm(long ahead, boolean allowWhileIdle) {
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + ahead, alarm.getTriggerAtMs());
        assertEquals(allowWhileIdle, alarm.isAllowWhileIdle());
        assertEquals(STEP_IDLE, shadowOf(alarm.operation).getSavedIntent().getAction());
        // Exactly one alarm means each reschedule replaced the last instead of adding to it.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void bootStartsServiceOnlyWithoutSignificantMotionSensor() {
        Intent started = boot();
        assertEquals(BoostDozeModeService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("receive_type", 0));

        // A screen-on broadcast to this receiver must start nothing.
        new DozeModeStateReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());

        // Once a sensor of type 17 exists, the boot broadcast starts no service.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(17));
        assertNull(boot());
    }

    @Test
    public void serviceLifecycle() {
        ServiceController<BoostDozeModeService> controller = start();
        BoostDozeModeService service = controller.get();
        // The wake lock taken for the start message stays held until settle lets the hold pass.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        settle();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(service.onBind(null));
        // A later start command returns START_STICKY without taking the wake lock again.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The manifest boot receiver plus two receivers the service registers.
        assertEquals(3, shadowOf(app).getRegisteredReceivers().size());

        controller.destroy();
        // Only the manifest's boot receiver stays.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void screenOffSchedulesAndScreenOnCancels() {
        start();
        screen(Display.STATE_OFF);
        assertAlarm(450000L, false);
        screen(Display.STATE_ON);
        assertNull(alarms.peekNextScheduledAlarm());
        // Doze counts as screen off and schedules the normal step again.
        screen(Display.STATE_DOZE);
        assertAlarm(450000L, false);
    }

    @Test
    public void screenOffWhileChargingSchedulesNothing() {
        // Charging at start means screen-off schedules no alarm.
        shadowOf(app.getSystemService(BatteryManager.class)).setIsCharging(true);
        start();
        screen(Display.STATE_OFF);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void pluggingCancelsAndUnpluggingSchedules() {
        start();
        screen(Display.STATE_OFF);
        // Plugged state AC arrives as message 3 and cancels the pending alarm.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        assertNull(alarms.peekNextScheduledAlarm());
        // With no plugged extra the receiver reads 0, so the device counts as unplugged and the
        // alarm returns.
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertAlarm(450000L, false);
    }

    @Test
    public void idleModeChanges() {
        start();
        screen(Display.STATE_OFF);
        // Entering idle yields 900000 ms with allow-while-idle; the first exit yields 300000 ms, a
        // repeated exit 450000 ms.
        idleMode(true);
        assertAlarm(900000L, true);
        idleMode(false);
        assertAlarm(300000L, false);
        idleMode(false);
        assertAlarm(450000L, false);

        // With the screen on, idle changes schedule nothing.
        screen(Display.STATE_ON);
        idleMode(true);
        idleMode(false);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void stepIdleAlarmSchedulesTheNextStep() {
        start();
        screen(Display.STATE_OFF);
        // Firing delivers the step-idle broadcast, which schedules the next step at the current
        // delay.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        settle();
        assertAlarm(450000L, false);

        idleMode(true);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        settle();
        assertAlarm(900000L, true);
    }
}
