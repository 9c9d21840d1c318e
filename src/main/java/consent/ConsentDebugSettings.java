package consent;

import android.content.Context;

import com.google.android.gms.internal.consent_sdk.zzcm;
import com.google.android.gms.internal.consent_sdk.zzcu;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug options used with a consent request.
 */
public class ConsentDebugSettings {
  /**
   * debugEnabled is decided once in Builder.build; geography is copied from the builder then, so
   * later builder changes do not alter this object.
   */
  private final boolean debugEnabled;
  private final int geography;

  private ConsentDebugSettings(boolean debugEnabled, Builder builder) {
    this.debugEnabled = debugEnabled;
    this.geography = builder.geography;
  }

  /**
   * Returns the geography value set on the builder.
   */
  public int getGeography() {
    return geography;
  }

  /** Returns whether debug info is being requested. */
  public boolean isDebugEnabled() {
    return debugEnabled;
  }

  /** An object used for building {@link ConsentDebugSettings}. */
  public static class Builder {
    private final Context context;
    private boolean forceDebug;
    private final List testDeviceIds = new ArrayList();
    /**
     * Defaults to 0, which getGeography returns unless the builder changes it.
     */
    private int geography = 0;

    /**
     * Constructor for {@link Builder} object.
     *
     * @param context an {@link Context} object.
     */
    public Builder(Context context) {
      // Keeps the application context, so the builder does not hold on to a passed Activity.
      this.context = context.getApplicationContext();
    }

    /** Creates a new {@link ConsentDebugSettings} object. */
    public ConsentDebugSettings build() {
      // Debug is on if the SDK check passes, this device is a listed test device, or it is forced.
      boolean debuggable =
          zzcu.zza(true)
              || testDeviceIds.contains(zzcm.zza(context))
              || forceDebug;
      return new ConsentDebugSettings(debuggable, this);
    }
  }
}
