package consent;

import android.app.Activity;

/** Consent information relevant for showing ads to the user. */
public interface ConsentInformation {
  /**
   * getConsentStatus returns an int, not this enum, so callers compare the status against numeric
   * codes.
   */
  enum ConsentStatus {
    UNKNOWN,
    NOT_REQUIRED,
    REQUIRED
  }

  /**
   * Updates consent information state with the requested consent configuration.
   *
   * @param activity an {@link Activity} object.
   * @param consentRequest a {@link ConsentRequest} object.
   * @param onConsentInfoUpdateSuccessListener invoked when the consent update is successful.
   * @param onConsentInfoUpdateFailureListener invoked if an error occurs updating consent status.
   */
  void requestConsentInfoUpdate(Activity activity, ConsentRequest consentRequest,
      OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener,
      OnConsentInfoUpdateFailureListener onConsentInfoUpdateFailureListener);

  /**
   * Returns the current consent status.
   *
   * @return the current consent status
   */
  int getConsentStatus();

  /**
   * Checks if the consent form is available to be loaded.
   *
   * @return whether a consent form is available
   */
  boolean isConsentFormAvailable();

  /** Callback that is invoked when you have successfully updated consent information. */
  interface OnConsentInfoUpdateSuccessListener {
    /** Called when you have successfully updated consent information. */
    void onConsentInfoUpdateSuccess();
  }

  /** Callback that is invoked when an error occurs updating consent status. */
  interface OnConsentInfoUpdateFailureListener {
    /** Called if an error occurs updating consent status. */
    void onConsentInfoUpdateFailure(ConsentError formError);
  }
}
