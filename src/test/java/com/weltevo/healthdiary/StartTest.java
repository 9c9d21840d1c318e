/*
 * Starts the app and checks its first screen: the web view's first load is the bundled index.html,
 * the activity's webInterface is bound for scripts as "Android", the overlay, rate, steps, close
 * and banner views exist, and every listed string resolves, with stepsLabel reading "Steps".
 */
package com.weltevo.healthdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import resid.StringIds;
import resid.ViewIds;

public class StartTest extends AppTestBase {
    @Test
    public void startsThePageWithItsBridgeViewsAndStrings() {
        startApp();

        assertEquals("file:///android_asset/index.html", web.urls.get(0));
        assertSame(activity.webInterface, web.getJavascriptInterface("Android"));
        for (int id : new int[] {ViewIds.overlayFrame, ViewIds.rateLayout, ViewIds.rateButton,
                ViewIds.stepsLayout, ViewIds.closeButton, ViewIds.bannerContainer}) {
            assertNotNull(activity.findViewById(id));
        }
        for (int id : new int[] {StringIds.defaultText, StringIds.appName, StringIds.titleText,
                StringIds.messageText, StringIds.languageCode, StringIds.okText, StringIds.cancelText,
                StringIds.shareText}) {
            assertNotNull(activity.getString(id));
        }
        assertEquals("Steps", activity.getString(StringIds.stepsLabel));

        // The page's "i" must bring exactly one js_init; then every log entry collected so far
        // must be below error level, and a failing entry is reported with its tag and message.
        send("i");
        assertEquals(1, web.calls("js_init").size());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertTrue(item.tag + ": " + item.msg, item.type < Log.ERROR);
    }
}
