/*
 * Drives the step counter from the page's short command codes (p1pl, p1_play, p1ps, p1rs and the
 * like) through Sensor_Service and its stored state. shake() feeds an accelerometer peak of the
 * given size in g and idle() advances the clock, so the service's once-a-second ticks, its step
 * timing rules and its midnight roll-over run on demand. Results are read from the static
 * Sensor_Service.stepData of the running service, from StateStore, R.AppState and HealthDataStore
 * for what was saved, and from the calls recorded on the web view. Tests that clear stepData check
 * how commands act on the stored state when no service holds it.
 */
package com.weltevo.healthdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.provider.Settings;

import app.device.StateStore;
import app.health.HealthDataStore;

import com.weltevo.healthdiary.p1.Sensor_Service;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class StepCountingTest extends AppTestBase {

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Throws NullPointerException when notification 811881192, the service's foreground one, is
     * not posted, since getNotification then gives null.
     */
    private String stepNotificationTitle() {
        return shadowOf(notifications()).getNotification(811881192).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void playStartsTheForegroundServiceWithItsNotificationSensorAndTicks() {
        startApp();
        send("i");
        send("p1pl");
        assertEquals(1, web.calls("js_play").size());

        send("p1_play");
        assertTrue(new R.AppState(context).playLocked);
        ServiceController<Sensor_Service> service = runStartedService(null);
        Sensor_Service sensorService = service.get();

        assertEquals(811881192, shadowOf(sensorService).getLastForegroundNotificationId());
        assertEquals("_811881193", shadowOf(notifications()).getNotification(811881192).getChannelId());
        assertEquals("Steps: 0", stepNotificationTitle());
        assertTrue(shadowOf(sensorManager()).hasListener(sensorService, accelerometer));
        // Ticks come at once and then every second, so 2000 ms holds three (at 0, 1 and 2 s), each
        // adding to the duration even before any step.
        idle(2000);
        assertEquals(3, Sensor_Service.stepData.durationCount);
    }

    @Test
    public void blockedNotificationsAskForThemAndTheGrantIsReportedOnce() {
        startApp();
        shadowOf(notifications()).setNotificationsEnabled(false);
        send("i");
        send("p1pl");
        assertTrue(web.calls("js_play").isEmpty());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(notifications()).setNotificationsEnabled(true);
        // The grant is reported on a resume that finds notifications enabled; the second cycle
        // shows it is not reported again.
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(1, web.calls("js_notification_granted_bso2").size());
    }

    @Test
    public void peaksAboveTheThresholdCountStepsWithinTheTimingRules() {
        startTracking();
        shake(2f);
        assertEquals(1, Sensor_Service.stepData.stepCount);
        // One step adds the default step length, 0.74 m, to the distance.
        assertEquals(0.74f, Sensor_Service.stepData.distanceCount, 0.001f);

        idle(100);
        shake(2f); // within 250 ms of the last step: dropped
        shake(1.2f); // below the 1.5 g threshold
        assertEquals(1, Sensor_Service.stepData.stepCount);

        // The 250 ms gap is counted from the last counted step, not from the dropped peak: 100 +
        // 200 = 300 ms, so this peak counts.
        idle(200);
        shake(2f);
        assertEquals(2, Sensor_Service.stepData.stepCount);

        idle(2100);
        shake(2f); // the first peak after more than 2 s only restarts timing
        assertEquals(2, Sensor_Service.stepData.stepCount);
        idle(300);
        shake(2f);
        assertEquals(3, Sensor_Service.stepData.stepCount);
        assertEquals(3, Sensor_Service.stepData.stepsDaily);
        assertEquals(2.22f, Sensor_Service.stepData.distanceDaily, 0.001f);

        for (int i = 0; i < 7; i++) {
            idle(300);
            shake(2f);
        }
        assertEquals("Steps: 10", stepNotificationTitle());
    }

    @Test
    public void ticksAddActiveTimeUntilIdleAndCaloriesEveryThirdTick() {
        startTracking();
        idle(0); // the first tick runs at once
        shake(2f);
        shake(2f); // within 250 ms: one step
        // idle(0) ran tick one at 0 ms; idle(2000) runs the ticks at 1 and 2 s, and that third
        // tick adds calories from the 0.74 m walked.
        idle(2000);
        // 1 step * 0.74 m / 3 * (80 kg / 400)
        assertEquals(0.74f / 3f * 0.2f, Sensor_Service.stepData.caloriesCount, 0.0001f);
        assertEquals(0.74f / 3f * 0.2f, Sensor_Service.stepData.caloriesDaily, 0.0001f);

        // The tick after the step, then 30 ticks that see none; later ticks add nothing.
        idle(40000);
        // Ticks at 0 and 1 s plus the 30 from 2 to 31 s give 32; from 32 s on no tick adds
        // duration.
        assertEquals(32, Sensor_Service.stepData.durationCount);
        assertEquals(32, Sensor_Service.stepData.durationDaily);
        shake(2f); // restarts timing only
        idle(300);
        shake(2f);
        idle(1000);
        // The step counted 300 ms after the restart lets the next tick add duration again: 32 + 1
        // = 33.
        assertEquals(33, Sensor_Service.stepData.durationCount);
    }

    @Test
    public void aStalledSensorShowsTheInfoButtonOnceUntilThePageClearsIt() {
        startTracking();
        shake(1f);
        // After a peak below the threshold and 179 s with no step, no info button has been asked
        // for; the next 3 s pass the limit and introShown is stored, and within 5 s more the page
        // gets exactly one js_d_info_btn.
        idle(179000);
        assertTrue(web.calls("js_d_info_btn").isEmpty());
        idle(3000);
        assertTrue(new StateStore(context).introShown);
        idle(5000);
        assertEquals(1, web.calls("js_d_info_btn").size());

        send("p1dib");
        assertFalse(Sensor_Service.stepData.introShown);
        assertFalse(activity.pageController.infoButtonShown);

        // Set again by hand so that p1rm is also seen clearing it.
        Sensor_Service.stepData.introShown = true;
        send("p1rm");
        assertFalse(Sensor_Service.stepData.introShown);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(1, web.calls("js_p1_score").size());
    }

    @Test
    public void theDisplayFollowsTheServiceEachSecondWhileResumed() {
        startTracking();
        shake(2f);
        idle(1000);
        controller.pause().resume();
        StateStore s = Sensor_Service.stepData;
        // js_display takes the session's steps, calories, distance and duration, then the day's,
        // in that order.
        assertEquals("js_display(" + s.stepCount + "," + s.caloriesCount + "," + s.distanceCount + "," + s.durationCount + ","
                + s.stepsDaily + "," + s.caloriesDaily + "," + s.distanceDaily + "," + s.durationDaily + ")", web.last("js_display"));
        int shown = web.calls("js_display").size();
        idle(3000);
        assertEquals(shown + 3, web.calls("js_display").size());

        controller.pause();
        idle(3000);
        assertEquals(shown + 3, web.calls("js_display").size());
        controller.resume();
        idle(2000);
        // Resume sends one display at once and then one a second, so 0, 1 and 2 s give three more;
        // none came while paused.
        assertEquals(shown + 6, web.calls("js_display").size());
    }

    @Test
    public void pauseReleasesTheSensorStopsTheServiceAndItsNotification() {
        ServiceController<Sensor_Service> service = startTracking();
        send("p1ps");
        assertFalse(new R.AppState(context).playLocked);
        runStartedService(service);
        Sensor_Service sensorService = service.get();

        // After p1ps the next start command unregisters the sensor listener and stops the service,
        // and the duration then stays fixed.
        assertFalse(shadowOf(sensorManager()).hasListener(sensorService));
        assertTrue(shadowOf(sensorService).isStoppedBySelf());
        long duration = Sensor_Service.stepData.durationCount;
        idle(3000);
        assertEquals(duration, Sensor_Service.stepData.durationCount);
        service.destroy();
        assertNull(shadowOf(notifications()).getNotification(811881192));
    }

    @Test
    public void resetZeroesTheSessionAndKeepsTheDay() {
        startTracking();
        shake(2f);
        idle(1000);
        send("p1rs");
        assertEquals(0, Sensor_Service.stepData.stepCount);
        assertEquals(0, Sensor_Service.stepData.durationCount);
        assertEquals(0f, Sensor_Service.stepData.distanceCount, 0f);
        assertEquals(1, Sensor_Service.stepData.stepsDaily);

        Sensor_Service.stepData = null; // no service running
        // With stepData cleared, p1rs acts on the stored state: its session count becomes 0 and
        // the day's 1 step stays.
        send("p1rs");
        StateStore stored = new StateStore(context);
        assertEquals(0, stored.stepCount);
        assertEquals(1, stored.stepsDaily);
    }

    @Test
    public void settingsReachTheRunningServiceOrWaitForItsStart() {
        startTracking();
        activity.webInterface.call2("p1s", 100); // sensitivity 100: a 1 g threshold
        activity.webInterface.call2("p1sl", 100); // 1 m a step
        activity.webInterface.call3("p4wcal", "40");
        activity.webInterface.call3("p4wcal", "20"); // 20 or less is dropped
        assertEquals(40f, new R.AppState(context).bodyWeight, 0f);
        assertEquals(40f, Sensor_Service.stepData.bodyWeight, 0f);
        assertEquals(100, new StateStore(context).sensitivity);

        // Runs the first tick now, so idle(2000) below reaches the third tick, where calories are
        // added.
        idle(0);
        // A 1.2 g peak now counts, since sensitivity 100 set a 1 g threshold below the default 1.5
        // g.
        shake(1.2f);
        assertEquals(1, Sensor_Service.stepData.stepCount);
        assertEquals(1f, Sensor_Service.stepData.distanceCount, 0.0001f);
        idle(2000);
        // 1 m / 3 * (40 kg / 400) = 0.0333: the new step length and body weight in the ticks
        // test's formula.
        assertEquals(1f / 3f * 0.1f, Sensor_Service.stepData.caloriesCount, 0.0001f);

        Sensor_Service.stepData = null; // no service running
        activity.webInterface.call2("p1s", 90);
        assertEquals(90, new StateStore(context).sensitivity);
    }

    @Test
    public void theServiceStoresTheDayUnderItsKeyAndStartsAgainAtMidnight() {
        StateStore stored = new StateStore(context);
        stored.savedDate = at(2026, 3, 10, 12, 0, 0);
        stored.stepsDaily = 500;
        stored.durationDaily = 58;
        stored.save();
        SystemClock.setCurrentTimeMillis(at(2026, 3, 10, 23, 59, 59));
        startTracking();
        // A tick at 23:59:59 on the saved day keeps the loaded day total of 500.
        idle(0);
        assertEquals(500, Sensor_Service.stepData.stepsDaily);
        idle(1000);

        assertEquals(0, Sensor_Service.stepData.stepsDaily);
        assertEquals(0, Sensor_Service.stepData.durationDaily);
        // The day is stored under key 202603 as day 10 with its 500 steps and a duration of 58 + 2
        // = 60, from the ticks at 23:59:59 and at midnight.
        assertEquals("10,500,0,60,0#088#", new HealthDataStore(context).getPeriodStats("202603", 0, 0));
    }

    @Test
    public void thePageStartStoresYesterdayOnlyAfterASuccessfulSave() {
        StateStore stored = new StateStore(context);
        stored.savedDate = at(2026, 3, 9, 12, 0, 0);
        stored.stepsDaily = 300;
        stored.stepCount = 20;
        stored.save();
        startApp();
        new HealthDataStore(context).getTotalSteps(); // creates the table
        // Dropping tb_h after it was created makes the save of the 9th fail, so the page start
        // must keep the day's 300 steps and its date.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("db_h"), null);
        db.execSQL("DROP TABLE IF EXISTS tb_h");
        db.close();
        send("i");
        assertEquals(300, new StateStore(context).stepsDaily);
        assertEquals(at(2026, 3, 9, 12, 0, 0), new StateStore(context).savedDate);

        // Deleting the database lets the new HealthDataStore create tb_h again, so this time the
        // save succeeds.
        context.deleteDatabase("db_h");
        activity.database = new HealthDataStore(context);
        send("i");
        assertEquals("09,300,0,0,0#088#", activity.database.getPeriodStats("202603", 0, 0));
        assertEquals(0, new StateStore(context).stepsDaily);
        // After the save both the day and the session, stored as 20 steps, are zero, so every
        // display value is zero.
        assertEquals("js_display(0,0.0,0.0,0,0,0.0,0.0,0)", web.last("js_display"));
    }

    @Test
    public void theScoreAddsTodayToAllStoredDays() {
        StateStore stored = new StateStore(context);
        stored.savedDate = at(2026, 3, 10, 8, 0, 0);
        stored.stepsDaily = 200;
        stored.caloriesDaily = 1.25f;
        stored.save();
        startApp();
        activity.webInterface.call4("p4sta", "20260301#1000#12.5#30", "");
        activity.webInterface.call4("p4sta", "20260302#500#0.25#10", "");
        send("i");
        send("p1_r_rsc");
        // 200 + 1000 + 500 = 1700 steps and 1.25 + 12.5 + 0.25 = 14.0 calories: today's stored
        // totals are added to the two saved days.
        assertEquals("js_p1_score(1700,14.0)", web.last("js_p1_score"));
    }

    @Test
    public void aRemovedTaskSavesAndRestartsTheServiceASecondLater() {
        ServiceController<Sensor_Service> service = startTracking();
        shake(2f);
        service.get().onTaskRemoved(new Intent());

        // onTaskRemoved saves the session at once, so the one step is already stored.
        assertEquals(1, new StateStore(context).stepCount);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
        // The restart alarm uses elapsed realtime, 1000 ms ahead, without waking the device.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.triggerAtTime);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Sensor_Service.class.getName(), restart.getComponent().getClassName());
        assertTrue(shadowOf(alarm.operation).isServiceIntent());

        service.destroy();
        long duration = new StateStore(context).durationCount;
        Robolectric.buildService(Sensor_Service.class, restart).create().startCommand(0, 1);
        idle(2000);
        // The restarted service counts on from the stored duration, adding its three ticks at 0, 1
        // and 2 s.
        assertEquals(duration + 3, Sensor_Service.stepData.durationCount);
    }

    @Test
    public void aServiceDestroyedWhileTrackingLetsGoOfItsSensorAndTicks() {
        ServiceController<Sensor_Service> service = startTracking();
        idle(1000);
        service.destroy();
        assertFalse(shadowOf(sensorManager()).hasListener(service.get()));
        long duration = Sensor_Service.stepData.durationCount;
        idle(3000);
        assertEquals(duration, Sensor_Service.stepData.durationCount);
    }
}
