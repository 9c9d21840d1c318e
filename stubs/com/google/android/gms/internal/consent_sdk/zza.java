// Stand-in for the consent SDK's entry object (the SDK is not served here). It keeps the consent
// status in memory, per application, with the codes ConsentManager compares: 0 unknown, 1 not
// required, 2 required, 3 obtained. An update answers "not required" unless formRequired asks for
// a form; updateFails and formLoadFails make the update or the form load fail. The flags are false
// by default and are set only by a test or a try. A shown form records "obtained" and is dismissed.
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;
import android.content.Context;

import consent.ConsentError;
import consent.ConsentForm;
import consent.ConsentInformation;
import consent.ConsentRequest;
import consent.ConsentSdk;

public final class zza {
    public static boolean formRequired = false;
    public static boolean updateFails = false;
    public static boolean formLoadFails = false;

    private static zza instance;

    private final Context context;
    private final Information information = new Information();
    private final FormLoader formLoader = new FormLoader();
    private int status = 0;
    private boolean formAvailable = false;

    private zza(Context context) {
        this.context = context;
    }

    public static synchronized zza zza(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) instance = new zza(application);
        return instance;
    }

    public ConsentInformation zzb() {
        return information;
    }

    public FormLoader zzc() {
        return formLoader;
    }

    private final class Information implements ConsentInformation {
        /**
         * Both callbacks run before this method returns and no request leaves the device, unlike
         * the SDK, which answers asynchronously after contacting its server.
         */
        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequest consentRequest,
                OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            if (updateFails) {
                onFailure.onConsentInfoUpdateFailure(new ConsentError(1, "Consent update failed"));
                return;
            }
            formAvailable = formRequired;
            status = formRequired ? 2 : 1;
            onSuccess.onConsentInfoUpdateSuccess();
        }

        @Override
        public int getConsentStatus() {
            return status;
        }

        @Override
        public boolean isConsentFormAvailable() {
            return formAvailable;
        }
    }

    public final class FormLoader {
        public void zzb(ConsentSdk.OnConsentFormLoadSuccessListener onLoaded,
                ConsentSdk.OnConsentFormLoadFailureListener onFailed) {
            if (formLoadFails || !formAvailable) {
                onFailed.onConsentFormLoadFailure(new ConsentError(2, "No consent form to load"));
                return;
            }
            onLoaded.onConsentFormLoadSuccess(new Form());
        }
    }

    private final class Form implements ConsentForm {
        /**
         * No form is displayed: the status becomes obtained at once, whereas the SDK shows a form
         * and waits for the user's choice.
         */
        @Override
        public void show(Activity activity, ConsentFormDismissListener onDismissed) {
            status = 3;
            onDismissed.onConsentFormDismissed(null);
        }
    }
}
