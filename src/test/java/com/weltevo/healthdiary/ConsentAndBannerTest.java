/*
 * Checks that the page's start code sets up consent and that exactly one banner is added, whether
 * no form is needed, a form is shown, or the update or the form load fails. Static flags on zza
 * choose each case before the app starts. Built consent requests and debug settings are also
 * checked to keep the values they were built with.
 */
package com.weltevo.healthdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.internal.consent_sdk.zza;

import consent.ConsentDebugSettings;
import consent.ConsentRequest;

import org.junit.After;
import org.junit.Test;

import resid.ViewIds;

public class ConsentAndBannerTest extends AppTestBase {
    @After
    public void resetConsentStandIn() {
        // These flags are static and outlive a test, so each test starts with no form required and
        // nothing failing.
        zza.formRequired = false;
        zza.updateFails = false;
        zza.formLoadFails = false;
    }

    private ViewGroup banner() {
        return activity.findViewById(ViewIds.bannerContainer);
    }

    private void assertOneBanner() {
        // Exactly one child, a banner-sized AdView with the configured ad unit.
        assertEquals(1, banner().getChildCount());
        AdView ad = (AdView) banner().getChildAt(0);
        assertEquals(AdSize.BANNER, ad.getAdSize());
        assertEquals("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", ad.getAdUnitId());
    }

    @Test
    public void withoutARequiredFormTheBannerIsAddedOnce() {
        startApp();
        send("i");
        assertOneBanner();
        // Enabling again and letting the banner timer run still leaves one banner. Without a
        // required form, the page gets no js_cs call.
        activity.bannerAds.enableBanner();
        idle(11000);
        assertOneBanner();
        assertTrue(web.calls("js_cs").isEmpty());
    }

    @Test
    public void aRequiredFormIsShownAndObtainedConsentEnablesTheBanner() {
        zza.formRequired = true;
        startApp();
        send("i");
        // With a form required, page start leaves status 3 and the page gets one js_cs call.
        assertEquals(3, activity.consentManager.consentInformation.getConsentStatus());
        assertEquals(1, web.calls("js_cs").size());
        assertOneBanner();

        // A fresh update puts the status back to 2, and the page's "cs" code brings it to 3 again.
        activity.consentManager.consentInformation.requestConsentInfoUpdate(activity, new ConsentRequest.Builder().build(), () -> { }, error -> { });
        assertEquals(2, activity.consentManager.consentInformation.getConsentStatus());
        send("cs");
        assertEquals(3, activity.consentManager.consentInformation.getConsentStatus());
    }

    @Test
    public void aFailedUpdateOrFormLoadStillEnablesTheBanner() {
        zza.updateFails = true;
        startApp();
        send("i");
        assertOneBanner();

        // The second start needs a form that then fails to load: the status stays 2 and the banner
        // still appears.
        zza.updateFails = false;
        zza.formRequired = true;
        zza.formLoadFails = true;
        startApp();
        send("i");
        assertEquals(2, activity.consentManager.consentInformation.getConsentStatus());
        assertOneBanner();
    }

    @Test
    public void theBannerTimerAloneAddsNothing() {
        startApp();
        // Without the page's start code, 11 s of banner timer adds no view.
        idle(11000);
        assertEquals(0, banner().getChildCount());
    }

    @Test
    public void builtRequestsAndDebugSettingsKeepTheirValues() {
        ConsentRequest.Builder builder = new ConsentRequest.Builder().setTagForUnderAge(true);
        ConsentRequest request = builder.build();
        // The request keeps the value it was built with; changing the builder later affects only
        // later builds.
        builder.setTagForUnderAge(false);
        assertTrue(request.isTagForUnderAge());
        assertFalse(builder.build().isTagForUnderAge());
        assertNull(request.getDebugSettings());
        assertNull(request.getDebugIdentifier());

        ConsentDebugSettings debug = new ConsentDebugSettings.Builder(context).build();
        assertEquals(0, debug.getGeography());
        assertFalse(debug.isDebugEnabled());
    }
}
