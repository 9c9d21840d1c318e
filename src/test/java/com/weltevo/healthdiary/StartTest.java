package com.weltevo.healthdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import resid.StringIds;
import resid.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartTest {
    @Test
    public void startsThePageWithItsBridgeViewsAndStrings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecordingWebView web = Shadow.extract(activity.webView);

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

        activity.webInterface.call("i", 0);
        assertEquals(1, web.calls("js_init").size());
    }
}
