/*
 * Holds a second group of settings as public fields mirrored in the private SharedPreferences file
 * "d_s2", using the same pattern as AppState. The constructor opens the file, keeps one Editor and
 * loads every key, with each field's initializer as the fallback for an absent key. Callers change
 * fields directly, and saveSettings writes them all back together. It commits synchronously and
 * only logs failures under "State2_".
 */
package R;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Fields and keys pair one to one across loadSettings and saveSettings. A field added to only one
 * of the lists either never persists or never loads.
 */
public class SecondaryState {

    /**
     * Null when getSharedPreferences throws in the constructor. saveSettings then fails on the
     * null editor and only logs the error.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    // Declare and initialize variables
    public int kmUnit = 1;
    public int cmUnit = 1;
    public int height = 180;
    public int stepLength = 74;
    public int sleepCallback = 1;
    public int sensitivity = 75;
    public int sleepGoal = 10000;
    public int inactivityAlarm = -1;
    public int inactivityOff = -1;
    public int mealLimit = 1;
    public int weightGoal = 2000;
    public int noiseEnabled = -1;
    public int noiseSetting = 1;
    public int noiseVolume = 5;
    public int noiseStart = 480;
    public int noiseEnd = 1200;
    public int noiseInterval = 60;
    /**
     * soundName, soundUri and soundIndex are loaded and saved here, but the JavaScript bridge
     * never writes them.
     */
    public String soundName = "Default";
    public String soundUri = "";
    public int soundIndex = 0;
    public int kg = 2;
    /**
     * The only float field, so it must be read and written with getFloat and putFloat. Reading
     * "P4_WG" as an int would throw ClassCastException.
     */
    public float waistGoal = 80;
    public int fatDays = 3;
    public int coachOption = 1;
    public int activityType = -1;
    /**
     * Persisted under "STI". The bridge does not set it either.
     */
    public int sti = 1;

    public SecondaryState(Context context) {
        try {
            prefs = context.getSharedPreferences("d_s2", Context.MODE_PRIVATE);
            editor = prefs.edit();
            loadSettings();
        } catch (Exception ex) {
            Log.e("State2_", "Error:", ex);
        }
    }

    /**
     * A missing key keeps the field's current value, because that value is passed as the default.
     * A direct call has no try, so a key stored with another type throws ClassCastException to the
     * caller.
     */
    public void loadSettings() {
        kmUnit = prefs.getInt("P1_km", kmUnit);
        cmUnit = prefs.getInt("P1_cm", cmUnit);
        height = prefs.getInt("P1_H", height);
        stepLength = prefs.getInt("P1_SL", stepLength);
        sleepCallback = prefs.getInt("P1_SL_cb", sleepCallback);
        sensitivity = prefs.getInt("P1_ST", sensitivity);
        sleepGoal = prefs.getInt("P1_SG", sleepGoal);
        inactivityAlarm = prefs.getInt("P1_IA", inactivityAlarm);
        inactivityOff = prefs.getInt("P1_IO", inactivityOff);
        mealLimit = prefs.getInt("P3_ml", mealLimit);
        weightGoal = prefs.getInt("P3_WG", weightGoal);
        noiseEnabled = prefs.getInt("P3_NE", noiseEnabled);
        noiseSetting = prefs.getInt("P3_NS", noiseSetting);
        noiseVolume = prefs.getInt("P3_NSV", noiseVolume);
        noiseStart = prefs.getInt("P3_NST", noiseStart);
        noiseEnd = prefs.getInt("P3_NEN", noiseEnd);
        noiseInterval = prefs.getInt("P3_NI", noiseInterval);
        soundName = prefs.getString("P3_ST", soundName);
        soundUri = prefs.getString("P3_SU", soundUri);
        soundIndex = prefs.getInt("P3_SI", soundIndex);
        kg = prefs.getInt("P4_kg", kg);
        waistGoal = prefs.getFloat("P4_WG", waistGoal);
        fatDays = prefs.getInt("P4_FD", fatDays);
        coachOption = prefs.getInt("P4_CO", coachOption);
        activityType = prefs.getInt("P4_AT", activityType);
        sti = prefs.getInt("STI", sti);
    }

    /**
     * Writes every field in one batch and commits synchronously. The bridge triggers this for
     * "sv", "p1ia" and "p1io".
     */
    public void saveSettings() {
        try {
            editor.putInt("P1_km", kmUnit);
            editor.putInt("P1_cm", cmUnit);
            editor.putInt("P1_H", height);
            editor.putInt("P1_SL", stepLength);
            editor.putInt("P1_SL_cb", sleepCallback);
            editor.putInt("P1_ST", sensitivity);
            editor.putInt("P1_SG", sleepGoal);
            editor.putInt("P1_IA", inactivityAlarm);
            editor.putInt("P1_IO", inactivityOff);
            editor.putInt("P3_ml", mealLimit);
            editor.putInt("P3_WG", weightGoal);
            editor.putInt("P3_NE", noiseEnabled);
            editor.putInt("P3_NS", noiseSetting);
            editor.putInt("P3_NSV", noiseVolume);
            editor.putInt("P3_NST", noiseStart);
            editor.putInt("P3_NEN", noiseEnd);
            editor.putInt("P3_NI", noiseInterval);
            editor.putString("P3_ST", soundName);
            editor.putString("P3_SU", soundUri);
            editor.putInt("P3_SI", soundIndex);
            editor.putInt("P4_kg", kg);
            editor.putFloat("P4_WG", waistGoal);
            editor.putInt("P4_FD", fatDays);
            editor.putInt("P4_CO", coachOption);
            editor.putInt("P4_AT", activityType);
            editor.putInt("STI", sti);
            editor.commit();
        } catch (Exception ex) {
            Log.e("State2_", "Error:", ex);
        }
    }
}
