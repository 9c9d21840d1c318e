// Stand-in for a consent SDK helper (the SDK is not served here): this is no debug build.
package com.google.android.gms.internal.consent_sdk;

public final class zzcu {
    private zzcu() {
    }

    public static boolean zza(boolean flag) {
        return false;
    }
}
