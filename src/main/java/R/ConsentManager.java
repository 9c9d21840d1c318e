/*
 * Runs the consent flow at construction by requesting a consent info update. If a consent form is
 * available, it loads and shows that form; if no form is available or the request fails, it
 * enables the banner through the activity. showConsentForm loads the form again after each
 * dismissal, so the form comes back while the status stays 2. A status of 3 at dismissal, a load
 * failure or any other status enables the banner. The consentInformation field is set here and
 * read by the later callbacks and by showPendingForm.
 */
package R;

import consent.ConsentForm;
import consent.ConsentInformation;
import consent.ConsentRequest;
import consent.ConsentSdk;

import android.util.Log;

import com.weltevo.healthdiary.MainActivity;

public class ConsentManager {
    public ConsentInformation consentInformation;
    private ConsentForm consentForm;
    private final MainActivity activity;

    public ConsentManager(MainActivity activity)
    {
        this.activity = activity;

        try {
            ConsentRequest request = new ConsentRequest.Builder()
                    .setTagForUnderAge(false)
                    .build();

            // Assigned before the update request so that the success callback and the other
            // methods can read it; if anything in this block throws, the error is only logged and
            // the field may stay null.
            consentInformation = ConsentSdk.getConsentInformation(activity);

            consentInformation.requestConsentInfoUpdate(
                    activity,
                    request,
                    () -> {
                        // With a form available, the banner is left to the form flow, and the
                        // page's consent callback runs only when the activity's web interface
                        // exists; without a form, ads are enabled at once.
                        if (consentInformation.isConsentFormAvailable()) {
                            showConsentForm();

                            try {
                                if (this.activity.webInterface != null) runJsConsentCallback();
                            } catch (Exception e) {
                                Log.e("Consent_", "Error:", e);
                            }
                        } else {
                            if (this.activity.bannerAds != null) {
                                this.activity.bannerAds.enableBanner();
                            }
                        }
                    },
                    formError ->{
                        // A failed update also enables the banner, so ads do not wait on a consent
                        // check that could not complete.
                        if (this.activity.bannerAds != null) {
                            this.activity.bannerAds.enableBanner();
                        }
                    }
            );
        }catch (Exception e){
            Log.e("Consent_", "Error:", e);
        }
    }

    public void runJsConsentCallback(){
        try {
            // Calls the page's js_cs function in the activity's WebView; a failure is logged and
            // otherwise ignored.
            this.activity.webView.loadUrl("javascript:js_cs()");
        }catch (Exception e){
            Log.e("Consent_", "Error:", e);
        }
    }

    public void showConsentForm(){
        try {
            ConsentSdk.loadConsentForm(
                    activity,
                    consentForm-> {
                        // Kept so that showPendingForm can show this form again later.
                        this.consentForm = consentForm;

                        // Status 2: the loaded form is shown
                        if (consentInformation.getConsentStatus() == 2) {
                            this.consentForm.show(
                                    this.activity,
                                    formError -> {
                                        // Status 3 after dismissal: the banner is enabled
                                        if (consentInformation.getConsentStatus() == 3) {
                                            if (this.activity.bannerAds != null) {
                                                this.activity.bannerAds.enableBanner();
                                            }
                                        }
                                        // The form is loaded again after every dismissal, whatever
                                        // the status, and is shown once more only if the status is
                                        // still 2.
                                        showConsentForm();
                                    }
                            );
                        } else {
                            if (this.activity.bannerAds != null) {
                                this.activity.bannerAds.enableBanner();
                            }
                        }
                    },
                    formError->{
                        if (this.activity.bannerAds != null) {
                            this.activity.bannerAds.enableBanner();
                        }
                    }
            );
        }catch (Exception e){
            Log.e("Consent_", "Error:", e);
        }
    }

    public void showPendingForm(){
        try {
            if ((consentInformation != null) && consentInformation.isConsentFormAvailable()) {
                // Shows the form kept by the last successful load, and dismissing it starts a
                // fresh load through showConsentForm.
                consentForm.show(
                        activity,
                        formError -> showConsentForm()
                );
            }
        }catch (Exception e){
            Log.e("Consent_", "Error:", e);
        }
    }
}
