/*
 * Exposes the Java side to JavaScript running in a WebView. Each @JavascriptInterface method takes
 * an action id string and switches on it, either to update AppState or SecondaryState fields or to
 * call into the activity's page, action, sound and consent helpers. The constructor casts the
 * given Context to MainActivity, so the bridge must be built with that activity. call and call5
 * post their work to the UI thread with runOnUiThread, while call2, call3 and call4 run directly
 * on the WebView's bridge thread. Most setters change memory only, and the values are persisted
 * when "sv" or "sv2" later arrives through call.
 */
package R;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.weltevo.healthdiary.MainActivity;
import com.weltevo.healthdiary.p1.Sensor_Service;

public class JsBridge {

    private final MainActivity activity;

    /**
     * Throws ClassCastException if context is not a MainActivity. The activity's public fields are
     * read on each call rather than captured here, so helpers created after the bridge are still
     * reached.
     */
    public JsBridge(Context context) {
        this.activity = (MainActivity) context;
    }

    /**
     * The switch runs later, inside a runnable on the UI thread, in order with other posted work.
     * value is read only by "p4_r_n", and unknown ids are ignored. A null function throws
     * NullPointerException from the String switch inside the posted runnable.
     */
    @JavascriptInterface
    public void call( String function, int value) {
        activity.runOnUiThread(() -> {
            switch (function) {
                case "p1_sc":
                    activity.pageController.pauseTracking();
                    activity.reloadView();
                    break;
                case "as":
                    // The counter is raised and saved only while it is 0 or below, so repeated
                    // reports leave it at 1 after the first one from 0. The report is dropped when
                    // no banner ads exist.
                    if (activity.bannerAds != null
                            && activity.appState != null && activity.appState.adShown <= 0) {
                        activity.appState.adShown++;
                        activity.appState.saveSettings();
                    }
                    break;
                case "as2":
                    if (activity.bannerAds != null
                            && activity.appState != null && activity.appState.adShownTwo <= 0) {
                        activity.appState.adShownTwo++;
                        activity.appState.saveSettings();
                    }
                    break;

                case "al":
                    break;
                case "i":
                    // Most actions here check their helper for null first, so an id that arrives
                    // before that helper exists is dropped instead of failing.
                    if (activity.pageController != null) {
                        activity.pageController.initPage();
                    }
                    break;
                case "cs":
                    if (activity.consentManager != null) {
                        activity.consentManager.showPendingForm();
                    }
                    break;
                // Saves SecondaryState and the static step data held by Sensor_Service. AppState
                // is saved separately by "sv2", so persisting everything needs both ids.
                case "sv":
                    if (activity.secondaryState != null) activity.secondaryState.saveSettings();
                    if (Sensor_Service.stepData != null) Sensor_Service.stepData.save();
                    break;
                case "sv2":
                    if (activity.appState != null) activity.appState.saveSettings();
                    break;
                case "p1rs":
                    if (activity.pageController != null) {
                        activity.pageController.resetSensor();
                    }
                    break;
                case "p4_r_wl":
                    if (activity.pageController != null) {
                        activity.pageController.updateWeightList();
                    }
                    break;
                case "p_r_gr":
                    if (activity.pageController != null) {
                        activity.pageController.updateGraph();
                    }
                    break;
                case "pp":
                    if (activity.actionHelper != null) {
                        activity.actionHelper.openPrivacyPolicy();
                    }
                    break;
                case "ma":
                    if (activity.actionHelper != null) {
                        activity.actionHelper.openDeveloperPage();
                    }
                    break;
                case "ra":
                    if (activity.actionHelper != null) {
                        activity.actionHelper.markRated();
                    }
                    break;
                case "p1pl":
                    if (activity.pageController != null) {
                        activity.pageController.playWithPermission();
                    }
                    break;
                case "p1ps":
                    if (activity.pageController != null) {
                        activity.pageController.pauseTracking();
                    }
                    break;
                case "p1rm":
                    // The intro flag is cleared and battery settings are opened only when
                    // actionHelper exists. The score refresh below runs either way.
                    if (activity.actionHelper != null) {
                        // Clear the flag on the step data
                        if (Sensor_Service.stepData != null) {
                            // The check only skips a redundant write, since introShown ends up
                            // false in every case.
                            if(Sensor_Service.stepData.introShown){
                                Sensor_Service.stepData.introShown = false;
                            }
                        }
                        activity.actionHelper.openBatterySettings();

                    }
                    // Also runs the "p1_r_rsc" action
                    if (activity.pageController != null) {
                        activity.pageController.updateScore();
                    }
                    break;
                case "p1_play":
                    if (activity.pageController != null) {
                        activity.pageController.resumeTracking();
                    }
                    break;
                case "p4_r_cd":
                    if (activity.pageController != null) {
                        activity.pageController.updateCalendar();
                    }
                    break;

                case "p1_r_rsc":
                    if (activity.pageController != null) {
                        activity.pageController.updateScore();
                    }
                    break;
                // Passes value straight to sendWeightNote.
                case "p4_r_n":
                    if (activity.pageController != null) {
                        activity.pageController.sendWeightNote(value);
                    }
                    break;
                // Resets both the step data's introShown and the page controller's
                // infoButtonShown, but only when step data exists.
                case "p1dib":
                    if (Sensor_Service.stepData != null) {
                        Sensor_Service.stepData.introShown = false;
                        activity.pageController.infoButtonShown = false;
                    }
                    break;
                case "bso2":
                    if (activity.actionHelper != null) {
                        activity.actionHelper.openAppSettings();
                    }
                    break;
                case "p1l":
                    if (activity.actionHelper != null) {
                        activity.actionHelper.showRatePanel();
                    }
                    break;
                case "p1batopt":
                    if (activity.actionHelper != null) {
                        activity.actionHelper.openBatterySettings();
                    }
                    break;
                // Same effect as "br_res": a plain view reload.
                case "drc":
                    activity.reloadView();
                    break;
                case "p3_sl":
                    if (activity.soundController != null) {
                        activity.soundController.showDialog();
                    }
                    break;

                case "p3_ss":
                    if (activity.soundController != null) {
                        activity.soundController.openNotificationSettings();
                    }
                    break;
                case "p3_nclose":
                    activity.pageController.cancelNotification();
                    break;
                case "br_res":
                    activity.reloadView();
                    break;
            }
        });

    }

    /**
     * Assigns one field per id on the calling bridge thread, without posting to the UI thread. No
     * helper is null-checked, so these ids must arrive only after the activity has set appState,
     * secondaryState, pageController and actionHelper. An earlier id throws NullPointerException.
     */
    @JavascriptInterface
    public void call2( String function, int value) {
        switch (function) {
            // The pairs do/dc, po/pc, mo/mc and pso/psc set a flag on actionHelper to true and to
            // false respectively.
            case "do":
                activity.actionHelper.rateVisible = true;
                break;
            case "dc":
                activity.actionHelper.rateVisible = false;
                break;
            case "po":
                activity.actionHelper.pageVisible = true;
                break;
            case "pc":
                activity.actionHelper.pageVisible = false;
                break;
            case "mo":
                activity.actionHelper.feedbackShown = true;
                break;
            case "mc":
                activity.actionHelper.feedbackShown = false;
                break;
            case "pso":
                activity.actionHelper.stepsPageShown = true;
                break;
            case "psc":
                activity.actionHelper.stepsPageShown = false;
                break;
            case "p1h":
                activity.secondaryState.height = value;
                break;
            // The new value is stored before applySensitivity runs, so the controller reads the
            // updated sensitivity. "p1sl" follows the same order for step length.
            case "p1s":
                activity.secondaryState.sensitivity = value;
                activity.pageController.applySensitivity();
                break;
            case "p1sl":
                activity.secondaryState.stepLength = value;
                activity.pageController.applyStepLength();
                break;
            case "p1km":
                activity.secondaryState.kmUnit = value;
                break;
            case "p1slcb":
                activity.secondaryState.sleepCallback = value;
                break;
            case "p1sg":
                activity.secondaryState.sleepGoal = value;
                break;
            // "p1ia" and "p1io" save SecondaryState at once. The other SecondaryState setters in
            // this method wait for "sv".
            case "p1ia":
                activity.secondaryState.inactivityAlarm = value;
                activity.secondaryState.saveSettings();
                break;
            case "p1cm":
                activity.secondaryState.cmUnit = value;
                break;
            // The "page" id writes pairMode, which AppState.saveSettings persists under key "P".
            case "page":
                activity.appState.pairMode = value;
                break;
            case "p1io":
                activity.secondaryState.inactivityOff = value;
                activity.secondaryState.saveSettings();
                break;
            case "p2g":
                activity.appState.gender = value;
                break;
            case "p2a":
                activity.appState.profileAge = value;
                break;
            case "p2cm":
                activity.appState.profileCm = value;
                break;
            case "p2kg":
                activity.appState.profileKg = value;
                break;
            case "p4cc":
                activity.pageController.calendarIndex = value;
                break;
            case "p4wlc":
                activity.pageController.weightListIndex = value;
                break;
            // graphIndex stays set between calls, so several "pgc" values in a row all land in the
            // same slot.
            case "pgct":
                activity.pageController.graphIndex = value;
                break;
            // Writes at the index last set by "pgct", so the page must send "pgct" first. An index
            // outside pageIndexes throws ArrayIndexOutOfBoundsException.
            case "pgc":
                activity.pageController.pageIndexes[activity.pageController.graphIndex] = value;
                break;
            case "p3ml":
                activity.secondaryState.mealLimit = value;
                break;
            case "p3gwa":
                activity.appState.gpsWarmup = value;
                break;
            case "p3wsn":
                activity.appState.wsnFlag = value;
                break;
            case "p3wg":
                activity.secondaryState.weightGoal = value;
                break;
            case "p3gwr":
                activity.appState.gpsWarmupRetry = value;
                break;
            case "p3r3":
                activity.appState.r3Flag = value;
                break;
            case "p3ne":
                activity.secondaryState.noiseEnabled = value;
                break;
            case "p3ns":
                activity.secondaryState.noiseSetting = value;
                break;
            case "pgdt":
                activity.appState.pageDataType = value;
                break;
            case "pgsdt":
                activity.appState.pageSubDataType = value;
                break;
            case "p3nst":
                activity.secondaryState.noiseStart = value;
                break;
            case "p3nsv":
                activity.secondaryState.noiseVolume = value;
                // onSoundChanged runs on this bridge thread right after the volume changes, so it
                // sees the new value.
                activity.soundController.onSoundChanged();
                break;
            case "p3nen":
                activity.secondaryState.noiseEnd = value;
                break;
            case "p3ni":
                activity.secondaryState.noiseInterval = value;
                break;
            // cstTarget is a long, so the int value widens without loss.
            case "p3cst":
                activity.appState.cstTarget = value;
                break;
            case "p4kg":
                activity.secondaryState.kg = value;
                break;
            case "p4fd":
                activity.secondaryState.fatDays = value;
                break;
            case "p4co":
                activity.secondaryState.coachOption = value;
                break;
            case "p4at":
                activity.secondaryState.activityType = value;
                break;
        }
    }

    /**
     * Numeric ids parse value with Integer.parseInt or Float.parseFloat before assigning. Text
     * such as "" or "abc" throws NumberFormatException, and a null passed to Float.parseFloat
     * throws NullPointerException; in both cases the field is left unchanged. Like call2, this
     * runs on the bridge thread.
     */
    @JavascriptInterface
    public void call3( String function, String value) {
        switch (function) {
            case "lo": break;
            case "p4st": activity.appState.stepsTarget = Integer.parseInt(value); break;
            case "p3tml": activity.appState.targetMl = Float.parseFloat(value); break;
            // Of the plain setters here, only "p3sz" and "p3tfloz" save AppState immediately. The
            // others stay in memory until "sv2" arrives.
            case "p3sz": activity.appState.sizeText = value; activity.appState.saveSettings(); break;
            case "p3szt": activity.appState.sizeTextAlt = value; break;
            case "p4ca": activity.appState.calorieTarget = Float.parseFloat(value); break;
            case "p4du": activity.appState.durationTarget = Integer.parseInt(value); break;
            case "p4wt": activity.appState.waterTarget = Float.parseFloat(value); break;
            case "p4w": activity.appState.weightValue = Float.parseFloat(value); break;
            case "p4wg": activity.secondaryState.waistGoal = Float.parseFloat(value); break;
            case "p3tfloz": activity.appState.targetFl = Float.parseFloat(value); activity.appState.saveSettings(); break;
            // Weights of 20 or less are ignored. "72.5" parses to 72.5, which is above 20, so it
            // is stored in bodyWeight, saved and then applied. "15" changes nothing. The string is
            // parsed twice, once for the check and once for the store.
            case "p4wcal":
                if (Float.parseFloat(value) > 20) {
                    activity.appState.bodyWeight = Float.parseFloat(value);
                    activity.appState.saveSettings();
                    activity.pageController.applyBodyWeight();
                } break;
            case "p4del": activity.pageController.deleteEntry(value); break;
        }
    }

    /**
     * "p2wh" and "p4wa" use both strings, while "p4sta" and "p4wta" use only value1.
     */
    @JavascriptInterface
    public void call4(String function, String value1, String value2) {
        switch (function) {
            // Weight and height are kept as raw strings with no parsing or range check. They are
            // written as-is by the next "sv2".
            case "p2wh": activity.appState.profileWeight = value1; activity.appState.profileHeight = value2; break;
            case "p4sta": activity.pageController.saveStats(value1); break;
            case "p4wa": activity.pageController.saveWeight(value1, value2); break;
            case "p4wta": activity.pageController.saveWater(value1); break;
        }
    }

    @JavascriptInterface
    public void call5( String function, String value) {
        activity.runOnUiThread(() -> {
            if ("p3_nstart_js".equals(function)) {

            }
        });
    }


}
