/*
 * Checks the month and weekday names the page gets at start, how single quotes are escaped for the
 * page, and that date keys follow the default time zone.
 */
package com.weltevo.healthdiary;

import static org.junit.Assert.assertEquals;

import R.DateUtils;

import org.junit.Test;

import java.util.TimeZone;

public class DateUtilsTest extends AppTestBase {
    @Test
    public void datesAndNamesReachThePageAsDocumented() {
        startApp();
        send("i");
        assertEquals("js_init(1,'Jan_Feb_Mar_Apr_May_Jun_Jul_Aug_Sep_Oct_Nov_Dec','Mon_Tue_Wed_Thu_Fri_Sat_Sun')", web.calls("js_init").get(0));

        // Each single quote becomes "#022#", and null gives an empty string.
        assertEquals("it#022#s #022#ok#022#", DateUtils.escapeQuotes("it's 'ok'"));
        assertEquals("", DateUtils.escapeQuotes(null));

        TimeZone zone = TimeZone.getDefault();
        try {
            // The default zone is global, so the finally block restores it for later tests in the
            // same JVM.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"));
            assertEquals(19700102, DateUtils.toDateKey(11 * 3600 * 1000L)); // 11:00 GMT is the 2nd at GMT+14
            TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
            assertEquals(19700101, DateUtils.toDateKey(11 * 3600 * 1000L));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
