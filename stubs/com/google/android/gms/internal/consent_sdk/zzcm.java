// Stand-in for a consent SDK helper (the SDK is not served here): this device's id.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;
import android.provider.Settings;

public final class zzcm {
    private zzcm() {
    }

    public static String zza(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
