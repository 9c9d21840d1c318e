/*
 * Keeps fourteen values in public fields, mirrored to one private SharedPreferences file:
 * sensitivity, step length and body weight settings, running and daily totals, the running flag, a
 * saved date and an intro flag. The constructor reads stored values over the field defaults.
 * Callers change the fields directly and call save() to write all of them back.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class StateStore {
    /**
     * These initial values are what load() falls back to when a key has never been saved, so a
     * first run starts at sensitivity 75, step length 74 and weight 80.
     */
    public int sensitivity = 75, stepLength = 74;
    public float bodyWeight = 80;
    public int stepCount = 0;
    public float caloriesCount = 0;
    public float distanceCount = 0;
    public long durationCount = 0;
    public int stepsDaily = 0;
    public float caloriesDaily = 0;
    public float distanceDaily = 0;
    public int durationDaily = 0;
    public boolean running = false;
    public long savedDate = 0;
    public boolean introShown = false;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Any failure here is logged and swallowed. The fields then keep their defaults, and prefs and
     * editor stay null if the preferences file could not be opened.
     */
    public StateStore(Context context) {
        try {
            prefs = context.getSharedPreferences("d_s3", Context.MODE_PRIVATE);
            editor = prefs.edit();
            load();
        } catch (Exception e) {
            Log.e("State_Service","Error:",e);
        }
    }

    public void load() {
        // Each getter passes the current field as its default, so a missing key leaves the field
        // untouched. A key must be read with the type it was written with, such as durationDaily
        // as int and durationCount as long, or SharedPreferences throws ClassCastException.
        sensitivity = prefs.getInt("P1_s",sensitivity);
        stepLength = prefs.getInt("P1_sl",stepLength);
        bodyWeight = prefs.getFloat("P4_wl",bodyWeight);
        stepCount = prefs.getInt("S_C",stepCount);
        caloriesCount = prefs.getFloat("C_C",caloriesCount);
        distanceCount = prefs.getFloat("D_C",distanceCount);
        durationCount = prefs.getLong("DU_C",durationCount);
        stepsDaily = prefs.getInt("S_D",stepsDaily);
        caloriesDaily = prefs.getFloat("C_D",caloriesDaily);
        distanceDaily = prefs.getFloat("D_D",distanceDaily);
        durationDaily = prefs.getInt("DU_D",durationDaily);
        running = prefs.getBoolean("WO",running);
        savedDate = prefs.getLong("SA_D",savedDate);
        introShown = prefs.getBoolean("IDB",introShown);
    }

    public void save() {
        try {
            editor.putInt("P1_s",sensitivity);
            editor.putInt("P1_sl",stepLength);
            editor.putFloat("P4_wl",bodyWeight);
            editor.putInt("S_C",stepCount);
            editor.putFloat("C_C",caloriesCount);
            editor.putFloat("D_C",distanceCount);
            editor.putLong("DU_C",durationCount);
            editor.putInt("S_D",stepsDaily);
            editor.putFloat("C_D",caloriesDaily);
            editor.putFloat("D_D",distanceDaily);
            editor.putInt("DU_D",durationDaily);
            editor.putBoolean("WO",running);
            editor.putLong("SA_D",savedDate);
            editor.putBoolean("IDB",introShown);
            // commit() writes synchronously on the calling thread. All fourteen values go in one
            // commit, through the single editor created in the constructor.
            editor.commit();
        } catch (Exception e) {
            Log.e("State_Service","Error:",e);
        }
    }
}
