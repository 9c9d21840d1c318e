/*
 * Controls the native overlay panels over the activity's WebView and opens system, store and web
 * pages through intents. The constructor builds the store URLs from the package name, reads the
 * language code and default text, wires the rate, layout and close clicks, and then stores a
 * per-day start key in the shared app state. The show and hide methods switch view visibility,
 * call named JavaScript functions in the WebView and update public state flags. The intent
 * launches log their failures instead of throwing, and the store and developer links try a market
 * URI before the web URL.
 */
package R;

import resid.StringIds;
import resid.ViewIds;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltevo.healthdiary.MainActivity;

import java.util.Calendar;
import java.util.Locale;

public class DialogController {
    public boolean rateVisible = false;
    public boolean pageVisible = false;
    public boolean stepsPageShown = false;
    public boolean feedbackShown = false;
    public boolean settingsOpened = false;
    /**
     * The constructor appends the package name, which completes the web listing URL.
     */
    private String playStoreUrl = "https://play.google.com/store/apps/details?id=";
    /**
     * Market-scheme form of the listing link, completed in the same way; openStoreListing tries it
     * first.
     */
    private String marketUrl = "market://details?id=";
    public boolean reviewVisible = false;
    private final FrameLayout overlay;
    private final LinearLayout rateLayout;
    private final LinearLayout stepsLayout;

    String defaultText;
    private final String languageCode;
    private final MainActivity activity;

    public DialogController(MainActivity activity) {
        this.activity = activity;

        String packageName = this.activity.getPackageName();
        playStoreUrl += packageName;
        marketUrl += packageName;

        // Sent as the l parameter of the privacy policy URL.
        languageCode = this.activity.getString(StringIds.languageCode);
        defaultText = this.activity.getString(StringIds.defaultText);

        overlay = this.activity.findViewById(ViewIds.overlayFrame);
        rateLayout = this.activity.findViewById(ViewIds.rateLayout);
        TextView rateButton = activity.findViewById(ViewIds.rateButton);
        stepsLayout = activity.findViewById(ViewIds.stepsLayout);
        ImageView closeButton = activity.findViewById(ViewIds.closeButton);

        // The rate button is handled by the activity, while tapping the rate layout itself only
        // hides it.
        rateButton.setOnClickListener(v -> this.activity.onRateButtonClicked());
        rateLayout.setOnClickListener(v -> hideRateLayout());
        // Closing hides the overlay and lets the screen turn off again, which undoes the
        // keep-screen-on set in showRatePanel.
        closeButton.setOnClickListener(v -> {
            hideRatePanel();
            try {
                stepsLayout.setKeepScreenOn(false);
            } catch (Exception e) {
                Log.e("Dialogs_", "Error:", e);
            }
        });

        // Runs after the views are found and reads activity.appState; if that is not yet set, the
        // exception is caught and logged.
        checkDailyReset();
    }

    private void checkDailyReset() {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setFirstDayOfWeek(Calendar.MONDAY);

            // Builds a day key from the year, the 1-based month and the day, each padded to two
            // digits so that no two days share a key. For example month index 2 plus 1 gives 3,
            // and with day 5 the suffix is "0305".
            StringBuilder currentDateTime = new StringBuilder(Integer.toString(cal.get(Calendar.YEAR)));
            currentDateTime.append(String.format(Locale.ENGLISH, "%02d", cal.get(Calendar.MONTH) + 1));
            currentDateTime.append(String.format(Locale.ENGLISH, "%02d", cal.get(Calendar.DAY_OF_MONTH)));

            // A matching stored key means the app already ran today, so dailyFlag is 1. Otherwise
            // the new key is saved and dailyFlag is 0. A null lastStartDay throws, and dailyFlag is
            // then left unchanged.
            if (activity.appState.lastStartDay.equals(currentDateTime.toString())) {
                activity.appState.dailyFlag = 1;
            } else {
                activity.appState.lastStartDay = currentDateTime.toString();
                activity.appState.saveSettings();
                activity.appState.dailyFlag = 0;
            }
        } catch (Exception e) {
            Log.e("Dialogs_", "Error:", e);
        }
    }

    public void openBatterySettings() {
        try {
            String packageName = activity.getPackageName();
            Intent batteryIntent = new Intent();
            PowerManager powerService = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

            // An app already exempt from battery optimization gets the general application list.
            // Otherwise the system is asked to exempt this package, which is named by a package:
            // URI.
            if (powerService.isIgnoringBatteryOptimizations(packageName)) {
                batteryIntent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
                activity.startActivity(batteryIntent);
            } else {
                batteryIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                batteryIntent.setData(Uri.parse("package:" + packageName));
                activity.startActivity(batteryIntent);
            }
        } catch (Exception e) {
            Log.e("Dialogs_", "Error:", e);
        }
    }

    public void openAppSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);

            activity.startActivity(intent);
            // Set only after startActivity returns, so a failed launch leaves the flag false.
            settingsOpened = true;
        } catch (Exception e) {
            Log.e("Dialogs_", "Error:", e);
        }
    }

    public void hideRatePanel() {
        overlay.setVisibility(View.GONE);
        // Tells the page through js_close that the panel has closed.
        activity.webView.loadUrl("javascript:js_close()");
        rateVisible = false;
    }

    public void showRatePanel() {
        // The steps layout is made visible and keeps the screen on for as long as the panel stays
        // open.
        stepsLayout.setVisibility(View.VISIBLE);
        rateVisible = true;
        overlay.setVisibility(View.VISIBLE);

        try {
            stepsLayout.setKeepScreenOn(true);
        } catch (Exception e) {
            Log.e("Dialogs_", "Error:", e);
        }
    }

    public void markRated() {
        // Records the rating in memory and tells the page through js_rate; saveSettings is not
        // called here.
        activity.appState.activityRate = 1;
        rateVisible = true;
        activity.webView.loadUrl("javascript:js_rate()");
    }

    public void hideRateLayout() {
        try {
            reviewVisible = false;
            rateLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e("Dialogs_", "Error:", e);
        }
    }

    public void openDeveloperPage() {
        try {
            // If no app handles the market URI, startActivity throws and the web developer page is
            // tried instead.
            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://apps/developer?id=exampledev"));
            activity.startActivity(browseIntent);
        } catch (Exception error) {
            try {
                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=exampledev"));
                activity.startActivity(browseIntent);
            } catch (Exception e) {
                Log.e("Dialogs_", "Error:", e);
            }
        }
    }

    public void closePage() {
        overlay.setVisibility(View.GONE);
        activity.webView.loadUrl("javascript:js_close_page()");
        pageVisible = false;
    }

    public void openStepsPage() {
        // Like closePage, this hides the overlay before it calls its page function.
        overlay.setVisibility(View.GONE);
        activity.webView.loadUrl("javascript:js_steps_page()");
        stepsPageShown = true;
    }

    public void openPrivacyPolicy() {
        try {
            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/privacy-policy/?l=" + languageCode));
            activity.startActivity(browseIntent);
        } catch (Exception e) {
            Log.e("Dialogs_", "Error:", e);
        }
    }

    public void openStoreListing() {
        hideRatePanel();
        // The rate panel is hidden first and reminderOn is saved before the store opens.
        activity.appState.reminderOn = true;
        activity.appState.saveSettings();
        rateVisible = false;

        try {
            // Market URI first; the web listing is tried if that throws, and if both fail the
            // error is only logged.
            Intent browseIntent = new Intent("android.intent.action.VIEW", Uri.parse(marketUrl));
            activity.startActivity(browseIntent);
        } catch (Exception error) {
            try {
                Intent browseIntent = new Intent("android.intent.action.VIEW", Uri.parse(playStoreUrl));
                activity.startActivity(browseIntent);
            } catch (Exception e) {
                Log.e("Dialogs_", "Error:", e);
            }
        }
    }

    public void stopStepCount() {
        // Only tells the page to stop; no native state changes here.
        activity.webView.loadUrl("javascript:js_stop_count()");
    }
}
