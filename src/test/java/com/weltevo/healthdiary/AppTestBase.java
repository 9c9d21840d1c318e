/*
 * Base for Robolectric tests that launch MainActivity as Android would and then drive it through
 * the bridge, sensor events and a manually advanced main-looper clock. Each test starts with a
 * pinned wall clock, cleared static service state and a fresh accelerometer. startTracking chains
 * page start, the play code and delivery of the service intent that the app queued. After each
 * test any wake lock of a running service is released.
 */
package com.weltevo.healthdiary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import com.weltevo.healthdiary.p1.Sensor_Service;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Calendar;

/** Starts the app as Android does and drives it as the page and the sensor do. */
@RunWith(RobolectricTestRunner.class)
// The app's own clock reads go through Robolectric's clock only in instrumented packages.
@Config(shadows = RecordingWebView.class, instrumentedPackages = {"app.health", "com.weltevo.healthdiary.p1"})
public abstract class AppTestBase {
    protected Context context;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected RecordingWebView web;
    protected Sensor accelerometer;

    @Before
    public void resetClockAndService() {
        context = RuntimeEnvironment.getApplication();
        // A pinned local time makes day keys and day changes in every test reproducible.
        SystemClock.setCurrentTimeMillis(at(2026, 3, 10, 9, 0, 0));
        // The service keeps its state in statics, which outlive one test.
        Sensor_Service.stepData = null;
        Sensor_Service.resetCounters();
        // A new accelerometer is registered with the shadow sensor manager, and shake() sends its
        // events through it.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager()).addSensor(accelerometer);
    }

    /** A service that a test leaves running would hold its wake lock until a later test collects it. */
    @After
    public void releaseTheServiceWakeLock() {
        // appContext may hold a context that is not the service; only a running Sensor_Service has
        // a wake lock to release.
        if (Sensor_Service.appContext instanceof Sensor_Service) {
            Sensor_Service service = (Sensor_Service) Sensor_Service.appContext;
            if (service.wakeLock != null) service.wakeLock.release();
        }
    }

    /** Local time of a day, month from 1. */
    protected static long at(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current milliseconds and other fields so the result is exact to the
        // second. The month is shifted because Calendar counts months from 0, so 3 becomes index
        // 2.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    protected void startApp() {
        // setup() runs create, start and resume, so onResume's view refresh has already happened
        // when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The WebView's shadow is a RecordingWebView, so tests read every javascript: call the
        // page received.
        web = Shadow.extract(activity.webView);
    }

    protected void send(String code) {
        activity.webInterface.call(code, 0);
    }

    /** Starts the app and tracking as the page does, and runs the service the app started. */
    protected ServiceController<Sensor_Service> startTracking() {
        startApp();
        // "i" reports the page as started and "p1_play" starts tracking, which queues a start
        // intent for the service.
        send("i");
        send("p1_play");
        return runStartedService(null);
    }

    /** Hands the service the next intent the app sent it, creating it when none runs. */
    protected ServiceController<Sensor_Service> runStartedService(ServiceController<Sensor_Service> running) {
        // Robolectric does not run started services itself, so the next queued intent is taken and
        // delivered here. A new service gets start id 1; a running one is handed the intent with
        // start id 2.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (running == null) return Robolectric.buildService(Sensor_Service.class, intent).create().startCommand(0, 1);
        return running.withIntent(intent).startCommand(0, 2);
    }

    protected SensorManager sensorManager() {
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /** An accelerometer reading of the given force, in g, straight down. */
    protected void shake(float force) {
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer)
                .setValues(new float[] {0f, 0f, force * SensorManager.GRAVITY_EARTH})
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build());
    }

    protected void idle(long millis) {
        // Advances the main looper's clock and runs whatever falls due, so posted timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
