/*
 * Runs as a foreground Android service that turns accelerometer readings into step counts. Each
 * reading whose total force in g exceeds a threshold derived from the sensitivity setting becomes
 * a rate-limited step, which also adds distance. A main-thread runnable ticks once a second to add
 * active duration, mark the user idle, add calories every third tick and call rolloverDay, which
 * writes a daily record when the date changes. All totals live in the static stepData, so the
 * static load and reset methods only have an effect after onCreate has created it. PLAY and PAUSE
 * commands start or stop the tick loop and the listener and persist the running flag, and a
 * removed task schedules a restart one second later.
 */
package com.weltevo.healthdiary.p1;

import resid.DrawableIds;

import resid.StringIds;

import R.DateUtils;

import app.health.HealthDataStore;

import app.device.WakeLockManager;
import app.device.StateStore;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.weltevo.healthdiary.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Sensor_Service extends Service implements SensorEventListener {

    /**
     * Holds the current-session counters, the daily totals, the settings and savedDate; it is null
     * until onCreate assigns it, which is why every static loader returns early on null.
     */
    public static StateStore stepData;
    private Notification ongoingNotification;
    private NotificationManager notificationManager;
    /**
     * Metres added to both distance counters per counted step; loadStepLength replaces the default
     * with the stored value in centimetres, e.g. 74 becomes 0.74.
     */
    private static float stepLength=0.74f;
    private static float shakeThreshold = 1.5f; // g-force threshold (1g = gravity ~9.8 m/s^2)
    private Sensor stepSensor;
    private SensorManager sensorManager;
    /**
     * Wall-clock millis of the last accepted or skipped step; 0 means no step yet, which disables
     * the long-gap skip in countStep.
     */
    private long lastStepTime = 0;
    public String appName;
    public String stepsLabel;
    public static Context appContext;
    /**
     * Set by onTaskRemoved so that onDestroy takes the shorter cleanup path.
     */
    private boolean taskRemoved=false;
    /**
     * Copy of stepData.running; onCreate uses it to decide whether the tick loop starts without a
     * PLAY command.
     */
    private boolean running=false;
    public WakeLockManager wakeLock;

    private SimpleDateFormat dayFormat=null;
    private SimpleDateFormat hourFormat=null;

    public HealthDataStore database;
    /**
     * Multiplier in the calorie formula; loadCalorieScale replaces the default 80 with
     * bodyWeight/400.
     */
    private static float calorieScale = 80f;
    private Handler handler;
    private Runnable tickRunnable;
    /**
     * Ticks since the last calorie update; it returns to 0 on every third tick.
     */
    private static long tickCount = 0;
    /**
     * Steps counted since the last calorie update, used and cleared every third tick.
     */
    private static int stepsSinceTick = 0;

    // Inactivity detection
    private long lastAccelTime = 0;
    /**
     * stepCount seen at the previous tick; an unchanged value adds one to idleCount.
     */
    private int lastStepCount = 0;
    private static int idleCount = 0;
    /**
     * While true, ticks add no duration; any counted step clears it.
     */
    private static boolean idle = false;
    private final int idleLimit = 30; // 30 ticks = 30 seconds

    // Sensor availability
    public static boolean hasSensor = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds and posts the ongoing notification only while notificationManager is still null, so
     * calls after the first do nothing and updateNotification handles later text changes.
     * Exceptions are logged so that onCreate goes on.
     */
    private void showNotification(int steps) {
        try {
            if(notificationManager==null){
                notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
                notificationIntent.putExtra("STEPCOUNTER", true);
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,
                                (Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "_811881193")
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(false)
                        .setChannelId("_811881193")
                        .setOngoing(true);

                notificationBuilder.setContentTitle(buildStepText(steps));

                // On API 27 and 28 the platform pause icon is used instead of the app drawable.
                if(Build.VERSION.SDK_INT==27 || Build.VERSION.SDK_INT==28 ){
                    notificationBuilder.setSmallIcon(android.R.drawable.ic_media_pause);
                }else{
                    notificationBuilder.setSmallIcon(DrawableIds.iconDrawable);
                }

                // Channels exist from API 26; deleting and recreating the channel makes the
                // silent, minimum-importance settings apply, because the app cannot change the
                // importance of a channel once it has been created.
                if(Build.VERSION.SDK_INT>=26){
                    NotificationChannel channel=new NotificationChannel("_811881193",appContext.getString(StringIds.defaultText), NotificationManager.IMPORTANCE_MIN);
                    channel.setSound(null, null);
                    channel.enableVibration(false);
                    channel.enableLights(false);
                    if(notificationManager!=null){
                        notificationManager.deleteNotificationChannel("_811881193");
                    }
                    if(notificationManager!=null){
                        notificationManager.createNotificationChannel(channel);
                    }
                }

                ongoingNotification = notificationBuilder.build();
                // These flags go only on the stored copy that startForegroundNotification uses;
                // notify posts a second build from the same builder.
                ongoingNotification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
                if(notificationManager!=null){
                    notificationManager.notify(811881192, notificationBuilder.build());
                }
            }
        } catch (Exception e) {
            Log.e("Sensor_Service", "Error:", e);
        }
    }

    /**
     * Readings arrive in onSensorChanged at SENSOR_DELAY_NORMAL; the call is skipped when onCreate
     * found no accelerometer, so stepSensor is never null here.
     */
    private void registerSensor() {
        if (!hasSensor) return;
        try {
            sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            Log.e("Sensor_Service", "Error:", e);
        }
    }

    /**
     * Clears the tick and idle counters and the session counters, then saves. The daily totals are
     * left alone, so a reset does not change the record that rolloverDay writes for the day.
     */
    public static void resetCounters() {
        try {
            tickCount = 0;
            stepsSinceTick = 0;
            idle = false;
            idleCount = 0;

            if (stepData != null) {
                stepData.stepCount = 0;
                stepData.caloriesCount = 0;
                stepData.distanceCount = 0;
                stepData.durationCount = 0;
                stepData.save();
            }
        } catch (Exception e) {
            Log.e("Sensor_Service", "Error:", e);
        }
    }

    /**
     * Compares stepData.savedDate with the current time, formatted by day and by hour. It needs
     * dayFormat and hourFormat, which onCreate creates before it first calls this method or posts
     * the tick.
     */
    private void rolloverDay() {
        if(Sensor_Service.stepData==null){
            return;
        }
        try{

            long ts = System.currentTimeMillis();

            String date = dayFormat.format(Sensor_Service.stepData.savedDate);
            String curDate = dayFormat.format(ts);

            // curHour holds the saved hour and dbHour the current one, the reverse of date and
            // curDate; only whether they differ matters.
            String curHour = hourFormat.format(Sensor_Service.stepData.savedDate);
            String dbHour = hourFormat.format(ts);

            // A new hour, e.g. saved at 09:50 and now 10:05, only saves the state.
            if(Sensor_Service.stepData.savedDate>0L && !curHour.equals(dbHour)){
                Sensor_Service.stepData.save();
            }

            // On a new day the daily totals are written under the saved day's key. Only when
            // saveRecord returns true are the daily and session counters zeroed and savedDate
            // moved to now; on false everything is kept and the next call tries again.
            if(Sensor_Service.stepData.savedDate>0L && !date.equals(curDate)){
                int dateKey = DateUtils.toDateKey(Sensor_Service.stepData.savedDate);
                if(database.saveRecord(dateKey, Sensor_Service.stepData.stepsDaily, Sensor_Service.stepData.caloriesDaily, Sensor_Service.stepData.distanceDaily, Sensor_Service.stepData.durationDaily, true)){
                    Sensor_Service.stepData.stepsDaily = 0;
                    Sensor_Service.stepData.caloriesDaily = 0;
                    Sensor_Service.stepData.distanceDaily = 0;
                    Sensor_Service.stepData.durationDaily = 0;

                    Sensor_Service.stepData.stepCount = 0;
                    Sensor_Service.stepData.caloriesCount = 0f;
                    Sensor_Service.stepData.distanceCount = 0f;
                    Sensor_Service.stepData.durationCount = 0L;

                    Sensor_Service.stepData.savedDate = ts;
                    Sensor_Service.stepData.save();
                }
            }

            // A savedDate of 0 means it was never stamped, so it is set to now and no record is
            // written.
            if(Sensor_Service.stepData.savedDate==0L){
                Sensor_Service.stepData.savedDate = ts;
                Sensor_Service.stepData.save();
            }

        }catch(Exception e){
            Log.e("Sensor_Service", "Error:", e);
        }

    }

    private void stopTracking() {
        cancelNotification();
        unregisterSensor();
    }

    /**
     * Converts the stored centimetres to metres, e.g. 70 becomes 0.70.
     */
    public static void loadStepLength() {

        if (stepData == null) return;
        try {
            stepLength = stepData.stepLength/100F;
        } catch (Exception e) {
            Log.e("Sensor_Service", "Error:", e);
        }
    }

    /**
     * Works out to 3 - 2 × sensitivity/100, so a higher sensitivity means a lower threshold: 0
     * gives 3.0g, 50 gives 2.0g and 100 gives 1.0g.
     */
    public static void loadShakeThreshold() {
        if (stepData == null) return;
        try {
            int stored = stepData.sensitivity;
            float value = stored / 100F;
            shakeThreshold = 1f + (200f - (value * 200f)) / 100f;
        } catch (Exception e) {
            Log.e("Sensor_Service", "Error:", e);
        }
    }



    /**
     * Divides the stored bodyWeight by 400, e.g. 80 gives 0.2.
     */
    public static void loadCalorieScale() {

        if (stepData == null) return;
                try {
                    calorieScale = stepData.bodyWeight/400F;
                } catch (Exception e) {
                    Log.e("Sensor_Service", "Error:", e);
                }
    }

    /**
     * Two time gates apply. A gap of more than 2 s only restarts the timing, so the first peak
     * after a pause is not counted. Otherwise a step counts only if more than 250 ms have passed.
     * Trace with lastStepTime 1000: an event at 1100 is rejected and lastStepTime stays 1000; an
     * event at 1300 counts; an event at 4000 is skipped and sets lastStepTime to 4000.
     */
    private void countStep() {

        try{
            long now = System.currentTimeMillis();
            if (lastStepTime > 0 && now - lastStepTime > 2000) {
                lastStepTime = now;
                return; // skip one step after long inactivity
            }

            // Rate-limit to ~4 steps/sec max
            if (now - lastStepTime > 250) {

                if(stepData!=null){
                    stepData.stepCount++;
                    stepData.stepsDaily++;
                    stepsSinceTick++;

                    stepData.distanceCount += stepLength;
                    stepData.distanceDaily += stepLength;

                    idle = false;
                    idleCount = 0;

                    // The notification is refreshed only at every tenth step (10, 20, 30, and so
                    // on), which keeps notify calls few.
                    if (stepData.stepCount % 10 == 0) {
                        updateNotification(stepData.stepCount);
                    }
                }
                lastStepTime = now;
            }

        }catch(Exception e){
            Log.e("Sensor_Service", "Error:", e);
        }
    }

    private void unregisterSensor() {
        if (!hasSensor) return;
        try {
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
            Log.e("Sensor_Service", "Error:", e);
        }
    }

    /**
     * Builds a new notification on each call and posts it under id 811881192, the id
     * showNotification uses, so it replaces the existing entry instead of adding another.
     */
    private void updateNotification(int steps) {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.putExtra("STEPCOUNTER", true);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,
                        (Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "_811881193")
                .setContentTitle(buildStepText(steps))
                .setSmallIcon(DrawableIds.iconDrawable)
                .setOngoing(true)
                .setSound(null)
                .setContentIntent(pendingIntent);

        Notification n = notificationBuilder.build();

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(811881192, n);
        }
    }

    /**
     * Uses the static appContext, so it needs onCreate to have run; any failure is logged.
     */
    public void cancelNotification(){
        try{
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(811881192);
        }catch(Exception e){
            Log.e("Sensor_Service", "Error:", e);
        }
    }

    /**
     * Promotes the service with the notification stored by showNotification; any exception is
     * logged rather than thrown.
     */
    public void startForegroundNotification() {
        try{
            startForeground(811881192, ongoingNotification);
        }catch(Exception e){
            Log.e("Sensor_Service", "Error:", e);
        }
    }

    /**
     * With a label of "Steps" and a count of 120 this gives "Steps: 120".
     */
    public String buildStepText(int steps) {
        return getString(StringIds.stepsLabel) + ": " + steps;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext=this;
        // stepData must exist before showNotification reads stepCount and before the loaders run,
        // because they return early on null.
        stepData=new StateStore(this);
        appName=getString(StringIds.defaultText);
        stepsLabel=getString(StringIds.stepsLabel);

        showNotification(stepData.stepCount);
        startForegroundNotification(); // must stay foreground

        database=new HealthDataStore(appContext);
        loadCalorieScale();
        loadStepLength();
        loadShakeThreshold();

        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        // Only when an accelerometer exists is hasSensor set, and hasSensor gates both registering
        // and unregistering the listener.
        if (!sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
            try {
                stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                hasSensor = true;
            } catch (Exception e) {
                Log.e("Sensor_Service", "Error:", e);
            }
        }
        registerSensor();

        // Ticks run on the main looper, the same thread that receives sensor callbacks registered
        // without a handler, so the static counters are touched from a single thread.
        handler = new Handler(Looper.getMainLooper());
        tickRunnable = () -> {
            try {
                
                if(!idle) {
                    stepData.durationCount++;
                    stepData.durationDaily++;
                }

                // Every tick without a new step adds one. After 30 such ticks the user is marked
                // idle and the count starts again; countStep clears both.
                if(lastStepCount - stepData.stepCount == 0){
                    idleCount++;
                    if(idleCount >= idleLimit){
                        idle = true;
                        idleCount = 0;
                    }
                }
                lastStepCount = stepData.stepCount;

                tickCount++;
        
                // Every third tick the calories are steps × step length / 3 × calorieScale, e.g. 6
                // × 0.74 / 3 × 0.2 = 0.296.
                if (tickCount > 2) { // 3 seconds
                    float caloriesDelta = stepsSinceTick * stepLength / 3f * calorieScale;
                    stepData.caloriesCount += caloriesDelta;
                    stepData.caloriesDaily += caloriesDelta;
                    tickCount = 0;
                    stepsSinceTick = 0;
                }

                // introShown is set once more than 180 s have passed since the last accelerometer
                // event, and only if at least one event has arrived.
                if(!stepData.introShown && lastAccelTime>0L && System.currentTimeMillis() - lastAccelTime > 180000/**180 Seconds for introShown**/){
                    stepData.introShown=true;
                    stepData.save();
                }

                // The call happens when durationDaily is a multiple of 60, so about once a minute
                // while active. While idle the value does not change, so if it stopped on a
                // multiple, including 0, the call happens on every tick.
                if(stepData.durationDaily % 60 ==0){
                    rolloverDay();
                }

                handler.postDelayed(tickRunnable, 1000);
            } catch (Exception e) {
                Log.e("Sensor_Service", "Error:", e);
                // The tick is rescheduled in the catch as well, so that one exception does not end
                // the loop; only removeCallbacks stops it.
                handler.postDelayed(tickRunnable, 1000);
            }
        };

        dayFormat=new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        hourFormat=new SimpleDateFormat("yyyy-MM-dd HH", Locale.ENGLISH);
        loadStepLength();
        loadShakeThreshold();
        // Catches a day or hour change that happened while the service was not running.
        rolloverDay();

        wakeLock = new WakeLockManager(appContext, "healthdiary");

        // Restores the PLAY/PAUSE state kept in stepData.running across restarts.
        if(stepData!=null)
            running=stepData.running;
        // A restart that brings no PLAY command, sticky or by the alarm, resumes the ticks here.
        if(running)
            handler.post(tickRunnable);

    }

    /**
     * The magnitude is taken in g, so a phone at rest reads about 1.0. With a threshold of 1.5,
     * only movement that adds about half a g beyond gravity counts as a step.
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        try{
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float[] values = sensorEvent.values;
                if(values.length>=3) {
                    lastAccelTime = System.currentTimeMillis(); // update every accel event
                    // Normalize accelerometer output to g (~9.8 m/s^2)
                    float gX = values[0] / SensorManager.GRAVITY_EARTH;
                    float gY = values[1] / SensorManager.GRAVITY_EARTH;
                    float gZ = values[2] / SensorManager.GRAVITY_EARTH;

                    // Force vector magnitude
                    float force = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

                    // If the force is strong enough (shake threshold), count it as a step
                    if (force > shakeThreshold) {
                        countStep();
                    }
                }
            }
        }catch(Exception e){
            Log.e("Sensor_Service", "Error:", e);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Commands come in the ACTION extra, and any other value is ignored. PAUSE persists running as
     * false, stops the tick and the listener, and calls stopSelf, which leads to onDestroy. PLAY
     * persists running as true and first removes any pending tick and the listener, so a repeated
     * PLAY does not double either. It then restarts them, runs rolloverDay and clears idleness.
     * With START_STICKY the system may recreate the service with a null intent, which skips the
     * switch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            if(intent!=null && intent.hasExtra("ACTION")) {
                switch (intent.getStringExtra("ACTION")) {
                    case "PAUSE":
                        if(stepData!=null){
                            running=false;
                            stepData.running=false;
                            stepData.save();
                        }
                        if(handler!=null)
                            handler.removeCallbacks(tickRunnable);

                        unregisterSensor();
                        stopSelf();
                        break;
                    case "PLAY":
                        if(stepData!=null){
                            stepData.running=true;
                            stepData.save();
                            running=true;
                        }
                        if(handler!=null)
                            handler.removeCallbacks(tickRunnable);

                        unregisterSensor();
                        if(running){
                            handler.post(tickRunnable);
                            registerSensor();
                            rolloverDay();
                            idle = false;
                            idleCount = 0;
                        }else{
                            stopSelf();
                        }

                        break;
                }
            }

        }catch(Exception e){
            Log.e("Sensor_Service", "Error:", e);
        }

        //always returning sticky
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The tick loop, the sensor listener and the wake lock belong to this instance, so they
        // end with it in every case.
        if(handler!=null)
            handler.removeCallbacks(tickRunnable);
        // When the task was removed, onTaskRemoved already saved and scheduled a restart, so the
        // rest of this cleanup is skipped.
        if(!taskRemoved){
            // stopTracking removes the notification and the listener; the state is saved before
            // the foreground notification is removed.
            stopTracking();
            stepData.save();
            wakeLock.release();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
        }else{
            unregisterSensor();
            wakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * Saves the state and sets an alarm on the elapsed-realtime clock, which does not wake the
     * device, for one second later. The alarm starts the service again with no ACTION extra, so
     * onCreate resumes according to the saved running flag.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        taskRemoved=true;
        stepData.save();

        Intent restartIntent = new Intent(getApplicationContext(), Sensor_Service.class);
        restartIntent.setPackage(getPackageName());
        PendingIntent restartPendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        int delayMs = 1000;
        ((AlarmManager)getSystemService(Service.ALARM_SERVICE)).set(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + delayMs,
            restartPendingIntent
        );

        super.onTaskRemoved(rootIntent);
    }
}
