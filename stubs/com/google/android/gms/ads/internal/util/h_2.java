// Stand-in for an ads SDK helper (the SDK is not served here): builds a notification channel.
package com.google.android.gms.ads.internal.util;

import android.app.NotificationChannel;

public final class h_2 {
    private h_2() {
    }

    public static NotificationChannel a(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
