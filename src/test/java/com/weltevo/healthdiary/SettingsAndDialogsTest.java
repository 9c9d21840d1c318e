/*
 * Tests the bridge codes outside the day records. Settings codes must set a public field of
 * SecondaryState or AppState, and each field must survive a restart. Ad counters and the daily
 * start flag, the rate panel and store and web links, battery and notification settings, and the
 * back-key order are also covered. The sound picker is tested with its preview, cancel and OK
 * paths, and reload codes with a paused service. Outside activities are read from the shadow
 * application; resolution checks and a test media provider let fallback paths and the sound list
 * be exercised.
 */
package com.weltevo.healthdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import R.AppState;
import R.SecondaryState;

import app.device.StateStore;

import com.weltevo.healthdiary.p1.Sensor_Service;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;

import resid.RawIds;
import resid.ViewIds;

public class SettingsAndDialogsTest extends AppTestBase {
    /**
     * Pairs of bridge code and the public field it sets, read back by reflection. SECONDARY_CODES
     * and APP_CODES take ints through call2; APP_TEXT_CODES take text through call3 that is parsed
     * as a number.
     */
    private static final String[] SECONDARY_CODES = {"p1h", "height", "p1s", "sensitivity", "p1sl", "stepLength",
            "p1km", "kmUnit", "p1slcb", "sleepCallback", "p1sg", "sleepGoal", "p1cm", "cmUnit", "p3ml", "mealLimit",
            "p3wg", "weightGoal", "p3ne", "noiseEnabled", "p3ns", "noiseSetting", "p3nst", "noiseStart",
            "p3nsv", "noiseVolume", "p3nen", "noiseEnd", "p3ni", "noiseInterval", "p4kg", "kg", "p4fd", "fatDays",
            "p4co", "coachOption", "p4at", "activityType"};
    private static final String[] APP_CODES = {"page", "pairMode", "p2g", "gender", "p2a", "profileAge",
            "p2cm", "profileCm", "p2kg", "profileKg", "p3gwa", "gpsWarmup", "p3wsn", "wsnFlag", "p3gwr", "gpsWarmupRetry",
            "p3r3", "r3Flag", "pgdt", "pageDataType", "pgsdt", "pageSubDataType", "p3cst", "cstTarget"};
    private static final String[] APP_TEXT_CODES = {"p4st", "stepsTarget", "p3tml", "targetMl", "p3szt", "sizeTextAlt",
            "p4ca", "calorieTarget", "p4du", "durationTarget", "p4wt", "waterTarget", "p4w", "weightValue"};

    private static String field(Object state, String name) throws ReflectiveOperationException {
        // getField finds public fields only, inherited ones included. The value is turned to text
        // so every type compares as a string.
        return String.valueOf(state.getClass().getField(name).get(state));
    }

    private Intent nextActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets an activity take only this intent, so that starting any other one fails. */
    private void onlyThisOpens(Intent intent) {
        // With checks on, starting an activity that no registered info resolves throws, which
        // pushes the code under test onto its fallback link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.View";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void settingsCodesSetTheirFieldsAndSavesKeepThem() throws Exception {
        startApp();
        // Each code gets its own value, 100 plus its even index, so p1h gets 100 and p1s 102. A
        // field that took another code's value shows as a wrong number after restart.
        for (int i = 0; i < SECONDARY_CODES.length; i += 2) activity.webInterface.call2(SECONDARY_CODES[i], 100 + i);
        for (int i = 0; i < APP_CODES.length; i += 2) activity.webInterface.call2(APP_CODES[i], 200 + i);
        // Text values are "3" plus the index: "30", "32" and so on.
        for (int i = 0; i < APP_TEXT_CODES.length; i += 2) activity.webInterface.call3(APP_TEXT_CODES[i], "3" + i);
        activity.webInterface.call3("p4wg", "81.5");
        // p2wh sets profile weight and height together, kept as the text given.
        activity.webInterface.call4("p2wh", "72", "175");
        // A step store holding 7 gives the save codes a count to write; a fresh StateStore later
        // reads 7 back.
        Sensor_Service.stepData = new StateStore(context);
        Sensor_Service.stepData.stepCount = 7;

        // These codes save at once: a new SecondaryState sees them without any save code, as do
        // p3sz and p3tfloz for AppState below.
        activity.webInterface.call2("p1ia", 5);
        activity.webInterface.call2("p1io", 6);
        assertEquals(5, new SecondaryState(context).inactivityAlarm);
        assertEquals(6, new SecondaryState(context).inactivityOff);
        activity.webInterface.call3("p3sz", "250#500");
        assertEquals("250#500", new AppState(context).sizeText);
        activity.webInterface.call3("p3tfloz", "8.5");
        assertEquals(8.5f, new AppState(context).targetFl, 0f);

        // A numeric setting given non-numeric text throws NumberFormatException out of the bridge.
        assertThrows(NumberFormatException.class, () -> activity.webInterface.call3("p4st", "ten"));
        send("sv");
        send("sv2");
        assertEquals(7, new StateStore(context).stepCount);

        // Restarting rebuilds both state objects from storage, so every value checked below must
        // have been persisted.
        startApp();
        for (int i = 0; i < SECONDARY_CODES.length; i += 2) assertEquals(String.valueOf(100 + i), field(activity.secondaryState, SECONDARY_CODES[i + 1]));
        for (int i = 0; i < APP_CODES.length; i += 2) assertEquals(String.valueOf(200 + i), field(activity.appState, APP_CODES[i + 1]));
        // Compared as floats, so a value read back as "30.0" still matches "30".
        for (int i = 0; i < APP_TEXT_CODES.length; i += 2) assertEquals(Float.parseFloat("3" + i), Float.parseFloat(field(activity.appState, APP_TEXT_CODES[i + 1])), 0f);
        assertEquals(81.5f, activity.secondaryState.waistGoal, 0f);
        assertEquals("72", activity.appState.profileWeight);
        assertEquals("175", activity.appState.profileHeight);
    }

    @Test
    public void adReportsRaiseTheirCounterOnce() {
        startApp();
        send("as");
        send("as");
        send("as2");
        send("as2");
        // Repeated reports leave each counter at 1.
        assertEquals(1, new AppState(context).adShown);
        assertEquals(1, new AppState(context).adShownTwo);
    }

    @Test
    public void theFirstStartOfADayIsFlagged() {
        // lastStartDay is stored as yyyymmdd with month and day zero-padded. The flag is 0 on the
        // day's first start and 1 on a later start that day.
        Calendar today = Calendar.getInstance();
        startApp();
        assertEquals(0, activity.appState.dailyFlag);
        assertEquals(String.format("%d%02d%02d", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)),
                new AppState(context).lastStartDay);
        startApp();
        assertEquals(1, activity.appState.dailyFlag);
    }

    @Test
    public void theRatePanelOpensClosesAndLeadsToTheStore() {
        startApp();
        // "ra" raises activityRate to 1 and calls js_rate once.
        send("ra");
        assertEquals(1, activity.appState.activityRate);
        assertEquals(1, web.calls("js_rate").size());

        // p1l shows the overlay and steps layout with the screen kept on. The close button hides
        // the overlay, clears keep-screen-on and tells the page with one js_close.
        send("p1l");
        View overlay = activity.findViewById(ViewIds.overlayFrame);
        View steps = activity.findViewById(ViewIds.stepsLayout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, steps.getVisibility());
        assertTrue(steps.getKeepScreenOn());
        activity.findViewById(ViewIds.closeButton).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(steps.getKeepScreenOn());
        assertEquals(1, web.calls("js_close").size());

        activity.findViewById(ViewIds.rateLayout).performClick();
        assertEquals(View.GONE, activity.findViewById(ViewIds.rateLayout).getVisibility());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.weltevo.healthdiary"));
        Intent https = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.weltevo.healthdiary"));
        // Whichever store link can be resolved is the one opened. A click also saves reminderOn as
        // true.
        onlyThisOpens(https);
        activity.findViewById(ViewIds.rateButton).performClick();
        assertEquals(https.getData(), nextActivity().getData());
        assertTrue(new AppState(context).reminderOn);
        onlyThisOpens(market);
        activity.findViewById(ViewIds.rateButton).performClick();
        assertEquals(market.getData(), nextActivity().getData());
    }

    @Test
    public void outsidePagesOpenWithTheirFallbacks() {
        startApp();
        // The privacy page opens with a language parameter. "ma" opens the developer page through
        // the market scheme, and falls back to the web page when that scheme cannot be resolved.
        send("pp");
        assertEquals("http://app.example/privacy-policy/?l=en", nextActivity().getDataString());
        send("ma");
        assertEquals("market://apps/developer?id=exampledev", nextActivity().getDataString());
        Intent https = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=exampledev"));
        onlyThisOpens(https);
        send("ma");
        assertEquals(https.getData(), nextActivity().getData());
    }

    @Test
    public void batterySettingsDependOnTheExemption() {
        startApp();
        // Without the exemption, p1batopt asks for it for this package. Once exempt, it opens the
        // list of all apps instead, and bso2 opens this app's details page.
        send("p1batopt");
        Intent request = nextActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.weltevo.healthdiary", request.getDataString());

        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations("com.weltevo.healthdiary", true);
        send("p1batopt");
        assertEquals(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS, nextActivity().getAction());

        send("bso2");
        Intent details = nextActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.weltevo.healthdiary", details.getDataString());
    }

    @Test
    public void theBackKeyClosesWhatIsOpenFirst() {
        startApp();
        // Opens the steps layout, a page and a step count, so each back-key case is active at
        // once.
        send("p1l");
        activity.webInterface.call2("po", 0);
        activity.webInterface.call2("pso", 0);
        // Each press sends one close call: js_close, then js_close_page, then js_stop_count. After
        // "psc", the next press sends nothing more and finishes the activity.
        activity.onBackPressed();
        assertEquals(1, web.calls("js_close").size());
        assertTrue(web.calls("js_close_page").isEmpty());
        activity.onBackPressed();
        assertEquals(1, web.calls("js_close_page").size());
        activity.onBackPressed();
        assertEquals(1, web.calls("js_stop_count").size());
        activity.webInterface.call2("psc", 0);
        activity.onBackPressed();
        assertEquals(1, web.calls("js_stop_count").size());
        assertTrue(activity.isFinishing());

        startApp();
        // newIntent delivers the intent to the running activity's onNewIntent.
        controller.newIntent(new Intent(context, MainActivity.class).putExtra("STEPCOUNTER", true));
        assertEquals(1, web.calls("js_steps_page").size());
        assertTrue(activity.actionHelper.stepsPageShown);
    }

    /** The system's notification sounds: one internal sound. */
    public static class SoundsProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!uri.toString().contains("internal")) return cursor;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                String column = projection[i];
                row[i] = column.equals("_id") ? 7 : column.equals("title") ? "Tom's Bell"
                        : column.equals("title_key") ? "toms bell" : "content://media/internal/audio/media";
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // idle(0) runs what the click posted to the main looper before the test checks the result.
        idle(0);
    }

    private AlertDialog openSounds() {
        send("p3_sl");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theSoundPickerListsPreviewsAndStoresOnlyOnOk() {
        // The "media" authority routes MediaStore queries to SoundsProvider.
        Robolectric.setupContentProvider(SoundsProvider.class, "media");
        for (String sound : new String[] {"android.resource://com.weltevo.healthdiary/" + RawIds.defaultSound, "content://media/internal/audio/media/7"}) {
            // Both sources the picker may preview are registered with a 500 ms duration, so
            // previews play and log nothing under "Sound_".
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(sound)), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        startApp();
        AlertDialog dialog = openSounds();
        // Opening the list sends js_sound_loading once.
        assertEquals(1, web.calls("js_sound_loading").size());
        CharSequence[] items = shadowOf(dialog).getItems();
        assertEquals("Default", items[0]);
        assertEquals("Tom's Bell", items[1]);

        shadowOf(dialog).clickOnItem(1); // plays its preview
        assertTrue(ShadowLog.getLogsForTag("Sound_").isEmpty());
        // Cancel drops the previewed choice: the name stays Default and the page gets no js_sound
        // call.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Default", activity.secondaryState.soundName);
        assertTrue(web.calls("js_sound").isEmpty());

        dialog = openSounds();
        shadowOf(dialog).clickOnItem(1);
        // OK stores the title, the content URI with id 7 appended and index 1. It then tells the
        // page the title with its quote escaped.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Tom's Bell", activity.secondaryState.soundName);
        assertEquals("content://media/internal/audio/media/7", activity.secondaryState.soundUri);
        assertEquals(1, activity.secondaryState.soundIndex);
        assertEquals("js_sound('Tom#022#s Bell')", web.calls("js_sound").get(0));

        dialog = openSounds();
        // Choosing the first entry stores an empty URI and index 0.
        shadowOf(dialog).clickOnItem(0);
        assertTrue(ShadowLog.getLogsForTag("Sound_").isEmpty());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("", activity.secondaryState.soundUri);
        assertEquals(0, activity.secondaryState.soundIndex);

        activity.secondaryState.soundIndex = 5; // a sound that is no longer installed
        // OK with that index falls back to Default at index 0.
        press(openSounds(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Default", activity.secondaryState.soundName);
        assertEquals(0, activity.secondaryState.soundIndex);

        // p3_ss opens this app's notification settings.
        send("p3_ss");
        Intent settings = nextActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.weltevo.healthdiary", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void reloadCodesReloadThePageAndP1ScPausesFirst() {
        // Tracking runs first so there is a service for p1_sc to pause.
        startTracking();
        send("drc");
        send("br_res");
        assertEquals(2, web.getReloadInvocations());
        // p1_sc clears playLocked and sends PAUSE to the service before its own reload, the third.
        send("p1_sc");
        assertFalse(new AppState(context).playLocked);
        assertEquals("PAUSE", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("ACTION"));
        assertEquals(3, web.getReloadInvocations());
    }
}
