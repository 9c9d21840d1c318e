package consent;

import android.content.Context;

import com.google.android.gms.internal.consent_sdk.zza;

/**
 * Entry point for consent information and consent forms.
 */
 public abstract class ConsentSdk {

  /**
   * Returns an instance of ConsentInformation.
   *
   * @param context an Android {@link Context}.
   * @return the instance of ConsentInformation.
   */
  public static ConsentInformation getConsentInformation(Context context) {
    // There is no null check here; the context is passed straight to zza.zza, which decides what
    // comes back.
    return zza.zza(context).zzb();
  }

  /**
   * Loads a consent form.
   *
   * @param context an Android {@link Context}.
   * @param onConsentFormLoadSuccessListener invoked when the consent form is successfully loaded.
   * @param onConsentFormLoadFailureListener invoked when the consent form fails to load.
   */
  public static void loadConsentForm(Context context,
      OnConsentFormLoadSuccessListener onConsentFormLoadSuccessListener,
      OnConsentFormLoadFailureListener onConsentFormLoadFailureListener) {
    // Nothing is returned: the loaded form or the error reaches the caller only through the two
    // listeners.
    zza.zza(context).zzc().zzb(onConsentFormLoadSuccessListener, onConsentFormLoadFailureListener);

  }

  /** Callback that is invoked after a consent form is successfully loaded. */
  public interface OnConsentFormLoadSuccessListener {
    /**
     * Called when the consent form is successfully loaded.
     *
     * @param consentForm the loaded consent form
     */
    void onConsentFormLoadSuccess(ConsentForm consentForm);
  }

  /** Callback that is invoked after a consent form fails to load. */
  public interface OnConsentFormLoadFailureListener {
    /**
     * Called when the consent form fails to load.
     *
     * @param formError form load error
     */
    void onConsentFormLoadFailure(ConsentError formError);
  }
}
