// Stand-in for an ads SDK helper (the SDK is not served here): it has nothing to prepare.
package com.google.android.gms.ads.internal.util;

public final class i_2 {
    private i_2() {
    }

    public static void a() {
    }
}
