/*
 * Connects the app's web page to its stored data and the step-sensor service. Values go to the
 * page through "javascript:" URLs on the activity's WebView, and payload strings from the page are
 * parsed and saved to the database. At a day change, rollOverDay saves the water values and
 * displayDayData saves the step totals, and each resets its data only after the save succeeds.
 * While tracking is on (playLocked), a main-looper task reads Sensor_Service.stepData once a
 * second. resumeTracking and pauseTracking start and stop that task and send PLAY or PAUSE to the
 * service. initPage must run first, because it sets pageReady, which gates resuming, pending
 * toasts and the water refresh.
 */
package app.health;

import resid.StringIds;

import R.DateUtils;

import app.device.StateStore;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.weltevo.healthdiary.MainActivity;
import com.weltevo.healthdiary.p1.Sensor_Service;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

// Drives the main web page: day rollover, water data, records, graphs,
// and starting/pausing the sensor service.
public class ActivityLogger {
    /**
     * Owner of every resource used here: page output goes through its webView, records through its
     * database, settings through appState and secondaryState.
     */
    private final MainActivity activity;
    /**
     * Sent as the first argument of js_init when initPage runs, so it must be set before that
     * call.
     */
    public int initState = 1;

    private final Handler handler;
    /**
     * Carries only the pending-toast checks; refreshTask is posted on handler instead.
     */
    private final Handler delayHandler;
    private final Runnable refreshTask;
    private final SimpleDateFormat dateFormat;
    /**
     * Set only by initPage and never cleared here. resumeTracking, the toast check and the water
     * resend in refreshView wait for it.
     */
    private boolean pageReady = false;
    /**
     * Set by rollOverDay after a successful water save. While it is true and the page is ready,
     * each refreshView sends the water texts again.
     */
    boolean dataChanged = false;

    /**
     * Month positions chosen by the page; updateCalendar and updateWeightList clamp them to the
     * last month when their lists are shorter.
     */
    public int calendarIndex = 0;
    public int weightListIndex = 0;
    public int[] pageIndexes;
    public int graphIndex = 0;
    /**
     * Today's totals cached from the last displayDayData or updateDisplay; updateScore adds them
     * to the stored totals.
     */
    public int todaySteps = 0;
    public float todayCalories = 0;
    public float todayDistance = 0;
    public int todayDuration = 0;
    public boolean infoButtonShown = false;
    public boolean playing = false;
    /**
     * Read once from resources; schedulePendingToast shows it after a water rollover.
     */
    String pendingMessage;

    public ActivityLogger(MainActivity activity) {
        this.activity = activity;
        handler = new Handler(Looper.getMainLooper());
        delayHandler = new Handler(Looper.getMainLooper());
        // Days are compared as formatted "yyyy-MM-dd" strings, so a day change follows the
        // device's default time zone. The English locale keeps the digits ASCII so the comparison
        // is stable.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // One page index per graph type: 0 steps, 1 water, 2 weight.
        pageIndexes = new int[3];
        pendingMessage = activity.getString(StringIds.messageText);
        // The task posts itself again every 1000 ms, so once run() is called it keeps going until
        // handler.removeCallbacks(refreshTask). Calling run() directly gives an immediate update
        // plus the next scheduled one.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                updateDisplay();
                handler.postDelayed(this, 1000);
            }
        };
    }

    /**
     * waterDay is the millisecond time of the day the current water values belong to. Example:
     * waterDay at 23:50 of one day and a call at 00:05 of the next give different date strings, so
     * the values are saved under toDateKey(waterDay), not under today's key.
     */
    private void rollOverDay() {
        try {
            long currentTime = System.currentTimeMillis();

            // Save yesterday's water intake before moving to a new day
            if (activity.appState.waterDay > 0) {
                String savedDate = dateFormat.format(activity.appState.waterDay);
                String todayDate = dateFormat.format(currentTime);
                if (!savedDate.equals(todayDate)) {
                    int dateKey = DateUtils.toDateKey(activity.appState.waterDay);
                    // A true result also sets dataChanged and queues the toast, so the page learns
                    // of the new day on the next refreshView.
                    if (activity.database.saveWater(dateKey, activity.appState.targetMl, activity.appState.targetFl)) {
                        dataChanged = true;
                        schedulePendingToast();
                        // The values are reset and the day advances only when the save succeeded;
                        // otherwise the next call tries again.
                        activity.appState.targetMl = -1f;
                        activity.appState.targetFl = -1f;
                        activity.appState.sizeTextAlt = "-1";
                        activity.appState.waterDay = currentTime;
                        activity.appState.saveSettings();
                    }
                }
            }

            // Zero means no water day has been stamped yet, so the first call claims the current
            // day without saving anything.
            if (activity.appState.waterDay == 0) {
                activity.appState.waterDay = currentTime;
                activity.appState.saveSettings();
            }
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    /**
     * Reads the persisted StateStore, not the service's copy, rolls the step totals over at a day
     * change, caches the daily totals, and sends js_display eight numbers in a fixed order: four
     * session counts, then four daily totals.
     */
    private void displayDayData() {
        StateStore state = new StateStore(activity);
        try {
            long currentTime = System.currentTimeMillis();

            // Check for new day rollover in the step counter
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            // A savedDate of 0 still formats to a date. The savedDate > 0 test below is what keeps
            // that case from saving a record.
            String savedDate = fmt.format(state.savedDate);
            String todayDate = fmt.format(currentTime);
            if (state.savedDate > 0 && !savedDate.equals(todayDate)) {
                int dateKey = DateUtils.toDateKey(state.savedDate);
                // The totals are cleared and savedDate advances only when the save succeeds. A
                // failed save leaves everything in place, so the rollover is tried again on the
                // next call.
                if (activity.database.saveRecord(dateKey, state.stepsDaily, state.caloriesDaily, state.distanceDaily, state.durationDaily, false)) {
                    state.stepsDaily = 0;
                    state.caloriesDaily = 0;
                    state.distanceDaily = 0;
                    state.durationDaily = 0;
                    state.stepCount = 0;
                    state.caloriesCount = 0;
                    state.distanceCount = 0;
                    state.durationCount = 0L;
                    // The running service keeps its own StateStore, so it is zeroed as well, and
                    // its in-memory totals match the reset persisted ones.
                    StateStore iState = Sensor_Service.stepData;
                    if (iState != null) {
                        iState.stepsDaily = 0;
                        iState.caloriesDaily = 0;
                        iState.distanceDaily = 0;
                        iState.durationDaily = 0;
                        iState.stepCount = 0;
                        iState.caloriesCount = 0;
                        iState.distanceCount = 0;
                        iState.durationCount = 0L;
                    }
                    state.savedDate = currentTime;
                    state.save();
                }
            }

            // These are copied even when the save failed. They then still hold the previous day's
            // totals until a rollover succeeds.
            todaySteps = state.stepsDaily;
            todayCalories = state.caloriesDaily;
            todayDistance = state.distanceDaily;
            todayDuration = state.durationDaily;

            // First run: stamp the current day so that the next call has a date to compare
            // against.
            if (state.savedDate == 0) {
                state.savedDate = currentTime;
                state.save();
            }
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }

        // A separate try, so the page still receives the loaded values when the rollover above
        // threw.
        try {
            activity.webView.loadUrl("javascript:js_display(" + state.stepCount + "," + state.caloriesCount + "," + state.distanceCount + "," + state.durationCount + "," + state.stepsDaily + "," + state.caloriesDaily + "," + state.distanceDaily + "," + state.durationDaily + ")");
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    private void showToast(String msg) {
        try {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    /**
     * From API 26 (O) on, the service is started with startForegroundService; older versions use
     * startService. A refused start is logged and not retried.
     */
    private void startSensorService(Intent intent) {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);
            }
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    // Sends the weight history to the web page
    public void updateWeightList() {
        try {
            ArrayList<String> monthList = activity.database.getAvailableMonths(true);
            if (!monthList.isEmpty()) {
                if (weightListIndex >= monthList.size()) {
                    weightListIndex = monthList.size() - 1;
                }
                String pageData = activity.database.getWeightsForMonth(monthList.get(weightListIndex), false);
                String nextData;
                if (monthList.size() > weightListIndex + 1) {
                    nextData = activity.database.getRecordsForMonth(monthList.get(weightListIndex + 1), true, false);
                } else {
                    nextData = "-1";
                }
                // The month key is inserted without quotes, while the data strings go through
                // escapeJsString inside single quotes.
                activity.webView.loadUrl("javascript:js_p4_weightlist_data(" + weightListIndex + "," + monthList.size() + "," + monthList.get(weightListIndex) + ",'" + escapeJsString(pageData) + "','" + escapeJsString(nextData) + "')");
            } else {
                activity.webView.loadUrl("javascript:js_p4_weightlist_data(0,1)");
            }
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    // Sends the weight note of the given day to the web page
    public void sendWeightNote(int dateKey) {
        try {
            // A null note reaches the page as the text "null", because escapeJsString runs it
            // through String.valueOf.
            String noteText = activity.database.getNote(dateKey);
            activity.webView.loadUrl("javascript:js_p4_weightnote_data('" + escapeJsString(noteText) + "')");
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    // Encodes text for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == ',' || c == '.') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    public void saveStats(String payload) {
        try {
            if (activity.database != null) {
                // The payload is "dateKey#steps#calories#duration". A missing or non-numeric field
                // throws, the error is logged, and nothing is saved.
                String[] values = payload.split("#");
                // Example: "K#4200#180.5#3600" gives 4200 steps, 180.5 calories and a duration of
                // 3600; any fields after the fourth are ignored.
                int dateKey = Integer.parseInt(values[0]);
                int steps = Integer.parseInt(values[1]);
                float calories = Float.parseFloat(values[2]);
                float distance = steps * (activity.appState.bodyWeight / 100f);
                int duration = Integer.parseInt(values[3]);
                activity.database.saveRecord(dateKey, steps, calories, distance, duration, true);
            }
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    // Saves a day's water values sent from the web page
    public void saveWater(String payload) {
        try {
            if (activity.database != null) {
                String[] goals = payload.split("#");
                int dateKey = Integer.parseInt(goals[0]);
                float waterAmt = Float.parseFloat(goals[1]);
                float waterCount = Float.parseFloat(goals[2]);
                activity.database.saveWater(dateKey, waterAmt, waterCount);
            }
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    /**
     * Both strings go to the database as they are; no parsing happens here.
     */
    public void saveWeight(String weights, String note) {
        try {
            if (activity.database != null) {
                activity.database.saveWeights(weights, note);
            }
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    /**
     * graphIndex selects the graph type and its own saved page. The periods listed also depend on
     * appState.pageDataType. Example: pageIndexes[1] = 4 with 2 periods clamps to 1. With no
     * periods the page gets only the arguments 0 and 1.
     */
    public void updateGraph() {
        try {
            ArrayList<String> graphData = activity.database.getStatPeriods(graphIndex, activity.appState.pageDataType);
            if (!graphData.isEmpty()) {
                if (pageIndexes[graphIndex] >= graphData.size()) {
                    pageIndexes[graphIndex] = graphData.size() - 1;
                }
                String chartValues = activity.database.getPeriodStats(graphData.get(pageIndexes[graphIndex]), activity.appState.pageDataType, graphIndex);
                activity.webView.loadUrl("javascript:js_p_graph_data(" + pageIndexes[graphIndex] + "," + graphData.size() + "," + graphData.get(pageIndexes[graphIndex]) + ",'" + escapeJsString(chartValues) + "')");
            } else {
                activity.webView.loadUrl("javascript:js_p_graph_data(0,1)");
            }
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    // Shows the pending message once the page is ready, checking every second
    public void schedulePendingToast() {
        try {
            Runnable checkTask = new Runnable() {
                @Override
                public void run() {
                    if (pageReady) {
                        showToast(pendingMessage);
                    } else {
                        delayHandler.postDelayed(this, 1000);
                    }
                }
            };
            delayHandler.postDelayed(checkTask, 1000);
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    /**
     * The steps run in order: js_init, the water texts, pageReady, then the day data or js_play,
     * then page selection, where page 3 wins over page 1, and finally the activity callback.
     */
    public void initPage() {
        activity.webView.loadUrl("javascript:js_init(" + initState + "," + DateUtils.getShortMonthList() + "," + DateUtils.getShortWeekdayList() + ")");
        activity.webView.loadUrl("javascript:js_waterdata('" + escapeJsString(activity.appState.sizeText) + "','" + escapeJsString(activity.appState.sizeTextAlt) + "')");
        pageReady = true;
        // While tracking is locked on and notifications are allowed, the page is told to play
        // instead of being sent the stored day data.
        if (!activity.appState.playLocked || !areNotificationsEnabled()) {
            displayDayData();
        } else {
            activity.webView.loadUrl("javascript:js_play()");
        }
        if (activity.openPage3) {
            activity.webView.loadUrl("javascript:js_select_page(3)");
        } else if (activity.openPage1) {
            activity.webView.loadUrl("javascript:js_select_page(1)");
        }
        activity.onPageInitialized();
    }

    /**
     * If the service has no stepData, the resulting exception is caught and logged.
     */
    public void saveSensorState() {
        try {
            if (activity.appState.playLocked) {
                Sensor_Service.stepData.save();
            }
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    // Stops the refresh task and releases the database
    public void stopTimers() {
        try {
            if (activity.appState.playLocked && handler != null) {
                handler.removeCallbacks(refreshTask);
            }
            if (activity.database != null) {
                activity.database.close();
            }
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    // Restarts the refresh if asked, rolls the day over and refreshes the water data
    public void refreshView(boolean resume) {
        try {
            if (resume && activity.appState.playLocked) {
                refreshTask.run();
            }
            rollOverDay();
            if (dataChanged && pageReady) {
                activity.webView.loadUrl("javascript:js_waterdata('" + escapeJsString(activity.appState.sizeText) + "','" + escapeJsString(activity.appState.sizeTextAlt) + "')");
            }
            if (activity.actionHelper != null && activity.actionHelper.settingsOpened && areNotificationsEnabled()) {
                activity.actionHelper.settingsOpened = false;
                if (activity.webView != null) {
                    activity.webView.loadUrl("javascript:js_notification_granted_bso2()");
                }
            }
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    /**
     * Cancels the notification with this fixed id. A failure to get the manager is logged.
     */
    public void cancelNotification() {
        try {
            NotificationManager nm = (NotificationManager)
                    activity.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(1811881192);
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    /**
     * True only when the app may post notifications. Play is gated on this.
     */
    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }

    /**
     * Shown at most once per instance, and only while tracking is locked on and the service
     * reports that its intro has been shown.
     */
    public void showInfoButton() {
        if (!infoButtonShown && activity.appState != null && activity.appState.playLocked) {
            if (Sensor_Service.stepData != null && Sensor_Service.stepData.introShown) {
                infoButtonShown = true;
                activity.webView.loadUrl("javascript:js_d_info_btn()");
            }
        }
    }

    // Pulls updated numbers from the sensor and shows them on screen
    public void updateDisplay() {
        if (Sensor_Service.stepData != null) {
            activity.webView.loadUrl("javascript:js_display(" + Sensor_Service.stepData.stepCount + "," + Sensor_Service.stepData.caloriesCount + "," + Sensor_Service.stepData.distanceCount + "," + Sensor_Service.stepData.durationCount + "," + Sensor_Service.stepData.stepsDaily + "," + Sensor_Service.stepData.caloriesDaily + "," + Sensor_Service.stepData.distanceDaily + "," + Sensor_Service.stepData.durationDaily + ")");
            todaySteps = Sensor_Service.stepData.stepsDaily;
            todayCalories = Sensor_Service.stepData.caloriesDaily;
            todayDistance = Sensor_Service.stepData.distanceDaily;
            todayDuration = Sensor_Service.stepData.durationDaily;
            showInfoButton();
        }
    }

    /**
     * The off state is persisted before the PAUSE intent goes out, so a restart also finds
     * tracking off. Unlike resumeTracking, this does not wait for pageReady.
     */
    public void pauseTracking() {
        try {
            activity.appState.playLocked = false;
            playing = false;
            activity.appState.saveSettings();
            Intent intent = new Intent(activity, Sensor_Service.class);
            intent.putExtra("ACTION", "PAUSE");
            startSensorService(intent);
            if (handler != null) {
                handler.removeCallbacks(refreshTask);
            }
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    /**
     * Ignored until initPage has run. Existing callbacks are removed before run(), so only one
     * self-posting chain exists.
     */
    public void resumeTracking() {
        if (pageReady) {
            try {
                activity.appState.playLocked = true;
                playing = true;
                activity.appState.saveSettings();
                Intent intent = new Intent(activity, Sensor_Service.class);
                intent.putExtra("ACTION", "PLAY");
                startSensorService(intent);
                if (handler != null) {
                    handler.removeCallbacks(refreshTask);
                }
                refreshTask.run();
            } catch (Exception ex) {
                Log.e("App_", "Error:", ex);
            }
        }
    }

    /**
     * Without notification permission it asks for it; otherwise the page is told to start playing.
     */
    public void playWithPermission() {
        if (!areNotificationsEnabled()) {
            activity.requestNotificationPermission();
        } else {
            activity.webView.loadUrl("javascript:js_play()");
        }
    }

    /**
     * Adds the cached today values to the totals stored in the database before showing the score.
     */
    public void updateScore() {
        try {
            if (activity.database != null) {
                int steps = activity.database.getTotalSteps() + todaySteps;
                float calories = activity.database.getTotalCalories() + todayCalories;
                activity.webView.loadUrl("javascript:js_p1_score(" + steps + "," + calories + ")");
            }
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    /**
     * Only the session counters are cleared; the daily totals and savedDate stay as they were.
     */
    public void resetSensor() {
        try {
            activity.appState.saveSettings();
            // With no running service, the session is cleared in the persisted store, so the next
            // start begins from zero. resetCounters is called in both cases.
            if (Sensor_Service.stepData == null) {
                StateStore state = new StateStore(activity);
                state.stepCount = 0;
                state.caloriesCount = 0f;
                state.distanceCount = 0f;
                state.durationCount = 0L;
                state.save();
                Sensor_Service.resetCounters();
            } else {
                Sensor_Service.resetCounters();
            }
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    /**
     * Applied only to a running service and not saved here; the service then reloads its step
     * length.
     */
    public void applyStepLength() {
        if (Sensor_Service.stepData != null) {
            try {
                Sensor_Service.stepData.stepLength = activity.secondaryState.stepLength;
                Sensor_Service.loadStepLength();
            } catch (Exception ex) {
                Log.e("App_", "Error:", ex);
            }
        }
    }

    /**
     * Applied only to a running service; the service then reloads its calorie scale from the new
     * body weight.
     */
    public void applyBodyWeight() {
        if (Sensor_Service.stepData != null) {
            try {
                Sensor_Service.stepData.bodyWeight = activity.appState.bodyWeight;
                Sensor_Service.loadCalorieScale();
            } catch (Exception ex) {
                Log.e("App_", "Error:", ex);
            }
        }
    }

    /**
     * Saved in both branches, so the value is kept across restarts; a running service also reloads
     * its shake threshold.
     */
    public void applySensitivity() {
        if (Sensor_Service.stepData != null) {
            try {
                Sensor_Service.stepData.sensitivity = activity.secondaryState.sensitivity;
                Sensor_Service.stepData.save();
                Sensor_Service.loadShakeThreshold();
            } catch (Exception ex) {
                Log.e("App_", "Error:", ex);
            }
        } else {
            try {
                StateStore state = new StateStore(activity);
                state.sensitivity = activity.secondaryState.sensitivity;
                state.save();
            } catch (Exception ex) {
                Log.e("App_", "Error:", ex);
            }
        }
    }

    /**
     * The entry string goes to the database unparsed; errors are logged.
     */
    public void deleteEntry(String entry) {
        try {
            activity.database.clearValues(entry);
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }

    // Sends the current calendar month to the web page
    public void updateCalendar() {
        try {
            ArrayList<String> normalMonths = activity.database.getAvailableMonths(false);
            ArrayList<String> weightMonths = activity.database.getAvailableMonths(true);
            if (!normalMonths.isEmpty()) {
                if (calendarIndex >= normalMonths.size()) {
                    calendarIndex = normalMonths.size() - 1;
                }
                String pageData = activity.database.getRecordsForMonth(normalMonths.get(calendarIndex), false, false);
                String chartData = activity.database.getRecordsForMonth(normalMonths.get(0), false, true);
                String nextData;
                if (weightMonths.size() > calendarIndex + 1) {
                    nextData = activity.database.getRecordsForMonth(weightMonths.get(calendarIndex + 1), true, false);
                } else {
                    nextData = "-1";
                }
                activity.webView.loadUrl("javascript:js_p4_calendar_data(" + calendarIndex + "," + normalMonths.size() + "," + normalMonths.get(calendarIndex) + ",'" + escapeJsString(pageData) + "','" + escapeJsString(nextData) + "','" + escapeJsString(chartData) + "')");
            } else {
                activity.webView.loadUrl("javascript:js_p4_calendar_data(0,1)");
            }
        } catch (Exception ex) {
            Log.e("App_", "Error:", ex);
        }
    }
}
