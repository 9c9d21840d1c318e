/*
 * Holds the app's persisted settings as public mutable fields backed by the private
 * SharedPreferences file "d_s". The constructor opens the file, keeps one Editor and calls
 * loadSettings, so each field starts from its stored value or, for an absent key, from its
 * initializer. Callers such as the JavaScript bridge change fields directly in memory. Nothing
 * reaches disk until saveSettings writes every persisted field and commits. pairCount and
 * dailyFlag are never loaded or saved here.
 */
package R;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Each persisted field maps to one preference key. loadSettings and saveSettings must list the
 * same key with the same type for a value to round-trip. The fields have no synchronization.
 */
public class AppState {

    /**
     * Both stay null if getSharedPreferences throws in the constructor. A later saveSettings then
     * fails on the null editor inside its try and only logs the error.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    // Core variables
    public long appTime = 0;
    public int age = 0;
    public int activityRate = 3;
    public int activityAlarm = 0;
    public boolean reminderOn = false;
    public String lastStartDay = "";
    /**
     * Absent from both loadSettings and saveSettings, so it is 0 every time an AppState is built.
     */
    public int pairCount = 0;
    public int pairMode = 1;
    public boolean playLocked = false;
    public int aspect = -1;

    // Profile / Page 2 variables
    public String profileWeight = "80";
    public String profileHeight = "180";
    public int gender = 1;
    public int profileAge = 25;
    public int profileKg = 1;
    public int profileCm = 1;

    // Page 3 variables
    public int r3Flag = 1;
    public int wsnFlag = 1;
    public int gpsWarmup = 4;
    public int gpsWarmupRetry = 4;
    public String sizeText = "-1";
    public String sizeTextAlt = "-1";
    public float targetMl = -1;
    public float targetFl = -1;
    public long walkDistance = 0;
    /**
     * 12 * 60 evaluates to the int 720 and widens to long. The bridge's "p3cst" id overwrites it
     * with an int value.
     */
    public long cstTarget = 12 * 60;
    public int gpsRadius = -1;
    public long waterDay = 0;

    // Page 4 variables
    public float waterTarget = 2000;
    public int stepsTarget = 10000;
    public float calorieTarget = 100;
    public int durationTarget = 60;
    public float bodyWeight = 80;
    public float weightValue = 80;

    public int pageDataType = 1;
    public int pageSubDataType = 1;

    // Ad tracking
    public long adShown = 0;
    public long adShownTwo = 0;

    // 0 on the first start of a day, 1 on later starts that day; kept in memory only.
    public int dailyFlag;

    public AppState(Context context) {
        try {
            // Use "d_s" preferences
            prefs = context.getSharedPreferences("d_s", Context.MODE_PRIVATE);
            // This single Editor is reused by every saveSettings call rather than created per
            // save.
            editor = prefs.edit();
            // Loading runs inside the try, so a key stored with another type throws
            // ClassCastException and is only logged. Fields read before that key keep their stored
            // values; fields after it keep their initializers.
            loadSettings();
        } catch (Exception ex) {
            Log.e("State_", "Error:", ex);
        }
    }

    /**
     * Each getter receives the field's current value as its default, so a key missing from the
     * file leaves the field unchanged. Calling this again after in-memory edits but before a save
     * reverts only fields whose keys already exist. A direct call has no try, so a type mismatch
     * on a key reaches the caller as ClassCastException.
     */
    public void loadSettings() {
        appTime = prefs.getLong("APP_T", appTime);
        age = prefs.getInt("A", age);
        activityRate = prefs.getInt("AR", activityRate);
        activityAlarm = prefs.getInt("AA", activityAlarm);
        reminderOn = prefs.getBoolean("R", reminderOn);
        lastStartDay = prefs.getString("A1", lastStartDay);
        pairMode = prefs.getInt("P", pairMode);
        playLocked = prefs.getBoolean("P1_PL", playLocked);
        aspect = prefs.getInt("P1_ASP", aspect);
        profileWeight = prefs.getString("P2_W", profileWeight);
        profileHeight = prefs.getString("P2_H", profileHeight);
        gender = prefs.getInt("P2_G", gender);
        profileAge = prefs.getInt("P2_A", profileAge);
        profileKg = prefs.getInt("P2_kg", profileKg);
        profileCm = prefs.getInt("P2_cm", profileCm);
        r3Flag = prefs.getInt("P3_R3", r3Flag);
        wsnFlag = prefs.getInt("P3_WSN", wsnFlag);
        gpsWarmup = prefs.getInt("P3_GWA", gpsWarmup);
        gpsWarmupRetry = prefs.getInt("P3_GWA_R", gpsWarmupRetry);
        sizeText = prefs.getString("P3_SZ", sizeText);
        sizeTextAlt = prefs.getString("P3_SZT", sizeTextAlt);
        targetMl = prefs.getFloat("P3_TML", targetMl);
        targetFl = prefs.getFloat("P3_TFL", targetFl);
        walkDistance = prefs.getLong("P3_WD", walkDistance);
        cstTarget = prefs.getLong("P3_CST", cstTarget);
        gpsRadius = prefs.getInt("P3_GR", gpsRadius);
        waterDay = prefs.getLong("P3_SA_D", waterDay);
        waterTarget = prefs.getFloat("P4_WT", waterTarget);
        stepsTarget = prefs.getInt("P4_ST", stepsTarget);
        calorieTarget = prefs.getFloat("P4_CA", calorieTarget);
        durationTarget = prefs.getInt("P4_DU", durationTarget);
        bodyWeight = prefs.getFloat("P4_WL", bodyWeight);
        weightValue = prefs.getFloat("P4_W", weightValue);
        pageDataType = prefs.getInt("PG_DT", pageDataType);
        pageSubDataType = prefs.getInt("PG_SDT", pageSubDataType);
        adShown = prefs.getLong("AS", adShown);
        adShownTwo = prefs.getLong("AS2", adShownTwo);
    }

    /**
     * Writes every persisted field through the shared editor, then commit() writes the file
     * synchronously on the calling thread. Exceptions are logged under "State_" and not rethrown,
     * so a caller gets no sign of a failed save.
     */
    public void saveSettings() {
        try {
            editor.putLong("APP_T", appTime);
            editor.putInt("A", age);
            editor.putInt("AR", activityRate);
            editor.putInt("AA", activityAlarm);
            editor.putBoolean("R", reminderOn);
            editor.putString("A1", lastStartDay);
            editor.putInt("P", pairMode);
            editor.putBoolean("P1_PL", playLocked);
            editor.putInt("P1_ASP", aspect);
            editor.putString("P2_W", profileWeight);
            editor.putString("P2_H", profileHeight);
            editor.putInt("P2_G", gender);
            editor.putInt("P2_A", profileAge);
            editor.putInt("P2_kg", profileKg);
            editor.putInt("P2_cm", profileCm);
            editor.putInt("P3_R3", r3Flag);
            editor.putInt("P3_WSN", wsnFlag);
            editor.putInt("P3_GWA", gpsWarmup);
            editor.putInt("P3_GWA_R", gpsWarmupRetry);
            // Put order inside the batch has no effect, because all values land together at
            // commit.
            editor.putInt("P3_GR", gpsRadius);
            editor.putString("P3_SZ", sizeText);
            editor.putString("P3_SZT", sizeTextAlt);
            editor.putFloat("P3_TML", targetMl);
            editor.putFloat("P3_TFL", targetFl);
            editor.putLong("P3_WD", walkDistance);
            editor.putLong("P3_CST", cstTarget);
            editor.putLong("P3_SA_D", waterDay);
            editor.putFloat("P4_WT", waterTarget);
            editor.putInt("P4_ST", stepsTarget);
            editor.putFloat("P4_CA", calorieTarget);
            editor.putInt("P4_DU", durationTarget);
            editor.putFloat("P4_WL", bodyWeight);
            editor.putFloat("P4_W", weightValue);
            editor.putInt("PG_DT", pageDataType);
            editor.putInt("PG_SDT", pageSubDataType);
            editor.putLong("AS", adShown);
            editor.putLong("AS2", adShownTwo);
            editor.commit();
        } catch (Exception ex) {
            Log.e("State_", "Error:", ex);
        }
    }
}
