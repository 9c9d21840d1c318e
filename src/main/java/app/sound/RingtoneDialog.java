/*
 * Builds a single-choice dialog that lists a default entry plus the device's notification sounds
 * and plays each one when it is tapped. On OK it stores the choice in activity.secondaryState and
 * reports the name to the page in activity.webView through js_sound. The default entry sits at
 * position 0 and plays a bundled raw resource; the others play by their ringtone URI. The class
 * also opens the system notification settings for the app.
 */
package app.sound;

import resid.RawIds;
import resid.StringIds;

import R.DateUtils;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.weltevo.healthdiary.MainActivity;

import java.util.ArrayList;

/**
 * Lets the user pick a notification sound. The choice is kept in activity.secondaryState:
 * soundName holds the name, soundUri the URI string and soundIndex the list position.
 */
public class RingtoneDialog {
    private final MainActivity activity;

    /**
     * The sound currently previewing. Each new preview stops it first.
     */
    private Ringtone ringtone = null;
    /**
     * Parallel lists rebuilt by showDialog: position i in one matches position i in the other.
     */
    private ArrayList<String> ringtoneNames;
    private ArrayList<Uri> ringtoneUris;
    /**
     * The live selection while the dialog is open. It is copied to secondaryState only on OK.
     */
    private int selectedIndex;
    private final String title, negativeLabel, positiveLabel, defaultLabel;

    public RingtoneDialog(MainActivity a) {
        activity = a;
        title = activity.getString(StringIds.titleText);
        negativeLabel = activity.getString(StringIds.cancelText);
        positiveLabel = activity.getString(StringIds.okText);
        defaultLabel = activity.getString(StringIds.defaultText);

        // A stored index of 0 means the default entry, so its name is replaced with the localized
        // default label.
        if (activity.secondaryState != null && activity.secondaryState.soundIndex == 0) activity.secondaryState.soundName = defaultLabel;
    }

    private void sendSoundToWeb() {
        try {
            // The name goes through DateUtils.escapeQuotes before it is placed inside the
            // single-quoted JavaScript string argument.
            activity.webView.loadUrl("javascript:js_sound('" + DateUtils.escapeQuotes(activity.secondaryState.soundName) + "')");
        } catch (Exception e) {
            Log.e("Sound_","Error:",e);
        }
    }

    private void playRingtone() {
        try {
            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
            // Only reached for selections above 0. Position 0 has a null URI and is played by
            // playDefaultSound instead.
            ringtone = RingtoneManager.getRingtone(activity, ringtoneUris.get(selectedIndex));
            ringtone.play();
        } catch (Exception e) {
            Log.e("Sound_","Error:",e);
        }
    }

    private void playDefaultSound() {
        try {
            if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
            // Builds an android.resource URI from the package name and the raw resource id.
            ringtone = RingtoneManager.getRingtone(activity, Uri.parse("android.resource://" + activity.getPackageName() + "/" + RawIds.defaultSound));
            ringtone.play();
        } catch (Exception e) {
            Log.e("Sound_","Error:",e);
        }
    }

    public void showDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle(title);
        dialogBuilder.setCancelable(false);

        selectedIndex = activity.secondaryState.soundIndex;
        ringtoneNames = new ArrayList<>();
        ringtoneUris = new ArrayList<>();
        RingtoneManager manager = new RingtoneManager(activity);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        // Position 0 always holds the default entry with a null URI, so cursor row r lands at list
        // position r+1. For example, row 0 becomes position 1.
        ringtoneNames.add(defaultLabel); // Default Ringtone
        ringtoneUris.add(null);
        Cursor cursor = null;
        try { cursor = manager.getCursor(); } catch (Exception e) {
            Log.e("Sound_","Error:",e);
        }
        // If the cursor could not be obtained, the list holds only the default entry. A failure
        // partway through the loop keeps the rows added so far.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                    Uri notificationUri = manager.getRingtoneUri(cursor.getPosition());
                    ringtoneNames.add(notificationTitle);
                    ringtoneUris.add(notificationUri);
                }
            } catch (Exception e) {
                Log.e("Sound_","Error:",e);
            }
        }
        // A saved position past the list, such as a sound since removed, selects the default.
        if (selectedIndex >= ringtoneNames.size()) selectedIndex = 0;
        // Each tap updates the selection and previews it at once. Nothing is saved until OK.
        dialogBuilder.setSingleChoiceItems(ringtoneNames.toArray(new String[0]), selectedIndex, (dialog, which) -> {
            selectedIndex = which;

            onSoundChanged();

            if (selectedIndex == 0) playDefaultSound();
            else playRingtone();
        });

        // Cancel leaves secondaryState unchanged, which drops any taps made in the dialog.
        dialogBuilder.setNegativeButton(negativeLabel, (dialog, which) -> dialog.dismiss());

        dialogBuilder.setPositiveButton(positiveLabel, (dialog, which) -> {
            activity.secondaryState.soundName = ringtoneNames.get(selectedIndex);
            // The default entry has no URI, so it is stored as an empty string.
            if(ringtoneUris.get(selectedIndex) == null) activity.secondaryState.soundUri = "";
            else activity.secondaryState.soundUri = ringtoneUris.get(selectedIndex).toString();
            activity.secondaryState.soundIndex = selectedIndex;
            dialog.dismiss();
            sendSoundToWeb();
        });

        dialogBuilder.create().show();
        // Runs right after show(), whatever the user later picks.
        activity.webView.loadUrl("javascript:js_sound_loading()");
    }

    public void openNotificationSettings() {
        Intent intent = new Intent();
        // From Android O the package goes in EXTRA_APP_PACKAGE. Older versions receive the package
        // and uid as plain extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        }
        activity.startActivity(intent);
    }

    public void onSoundChanged() {

    }
}
