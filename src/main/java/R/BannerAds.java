/*
 * Adds one banner ad to the activity's banner container once it has been unpaused, and schedules
 * calls to the activity's onBannerTimer on the main thread. The constructor posts one such call
 * after ten seconds. enableBanner posts another after half a second, clears paused and tries the
 * load, and adLoaded stops later loads from adding a second view.
 */
package R;

import resid.ViewIds;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.weltevo.healthdiary.MainActivity;

public class BannerAds {
    public boolean enabled = true;
    private boolean adLoaded = false;
    public boolean paused = true;
    private final MainActivity activity;


    public BannerAds(MainActivity activity) {
        this.activity = activity;
        new Handler(Looper.getMainLooper()).postDelayed(this::onDelayElapsed, 10000);
    }

    public void onDelayElapsed() {
        activity.onBannerTimer();
    }

    public void loadBanner() {
        // Nothing loads until enableBanner clears paused, and after one load completes every later
        // call returns here.
        if (adLoaded || paused) return;

        try {
            RelativeLayout bannerContainer = activity.findViewById(ViewIds.bannerContainer);
            BaseAdView bannerAdView = new AdView(activity);
            bannerAdView.setAdSize(AdSize.BANNER);
            bannerAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            bannerContainer.addView(bannerAdView);
            bannerAdView.loadAd(new AdRequest.Builder().build());
            // Reached only if loadAd returns without throwing, so a failed attempt leaves the flag
            // false and a later call tries again.
            adLoaded = true;
        } catch (Exception e) {
            Log.e("Banner_", "Error:", e);
        }
    }

    public void enableBanner() {
        new Handler(Looper.getMainLooper()).postDelayed(this::onDelayElapsed, 500);
        paused = false;
        enabled = false;
        loadBanner();
    }
}
