package consent;

import android.app.Activity;

/** Represents a consent form to be shown. */
public interface ConsentForm {
  /**
   * Presents the consent form.
   *
   * @param activity Activity used as the parent of the consent form.
   * @param onConsentFormDismissedListener called after the form is dismissed.
   */
  void show(Activity activity, ConsentFormDismissListener onConsentFormDismissedListener);

  /** Callback invoked after the form is dismissed. */
  interface ConsentFormDismissListener {
    /** Called after the form is dismissed. */
    void onConsentFormDismissed(ConsentError consentError);
  }
}
