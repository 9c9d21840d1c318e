/*
 * Tests how daily activity, water and weight records from the page are stored per day and read
 * back as javascript: calls. Records arrive through call4 as "#"-separated fields led by a
 * yyyymmdd key, optionally with a note. Graph, calendar, weight-list and note requests come back
 * as one function call whose rows are separated by "#088#". The graph helper first sets the record
 * type, page index and period through call2, then sends the request code.
 */
package com.weltevo.healthdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import R.AppState;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import resid.StringIds;

public class DayRecordsTest extends AppTestBase {
    private static final Pattern ESCAPE = Pattern.compile("\\\\u([0-9a-f]{4})");

    /** The last call of a page function, with its \\uXXXX escapes read back. */
    private String page(String function) {
        Matcher m = ESCAPE.matcher(web.last(function));
        StringBuffer text = new StringBuffer();
        while (m.find()) m.appendReplacement(text, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        return m.appendTail(text).toString();
    }

    private void call2(String code, int value) {
        activity.webInterface.call2(code, value);
    }

    private String graph(int type, int period) {
        // Type 0 is activity, 1 water and 2 weight. Period 1 groups days of a month under a yyyymm
        // key, and 2 groups months of a year under a yyyy key. pgc picks how many periods back to
        // go.
        call2("pgct", type);
        call2("pgc", 0);
        call2("pgdt", period);
        send("p_r_gr");
        return page("js_p_graph_data");
    }

    private void storeDays() {
        // Activity and water on March's 5th, a weight with a note on the 7th, and February
        // activity on the 10th, shared by the tests below.
        activity.webInterface.call4("p4sta", "20260305#6000#250.5#45", "");
        activity.webInterface.call4("p4wta", "20260305#1500#50.5", "");
        activity.webInterface.call4("p4wa", "20260307#70.5#155.5#11.5", "Good: 1 kg!");
        activity.webInterface.call4("p4sta", "20260210#3000#100#20", "");
    }

    @Test
    public void activityRecordsAreUpdatedPerDayAndBadPayloadsStoreNothing() {
        startApp();
        // The second record for the same day replaces the first. A non-numeric field ("x") or a
        // record with only two fields stores nothing.
        activity.webInterface.call4("p4sta", "20260305#5000#200#40", "");
        activity.webInterface.call4("p4sta", "20260305#6000#250.5#45", "");
        activity.webInterface.call4("p4sta", "20260306#6000#x#45", "");
        activity.webInterface.call4("p4sta", "20260307#6000", "");
        // distance is steps × the weight setting (80) / 100
        assertEquals("js_p_graph_data(0,1,202603,'05,6000,250.5,45,4800#088#')", graph(0, 1));
    }

    @Test
    public void waterIsStoredPerDay() {
        startApp();
        activity.webInterface.call4("p4wta", "20260305#1500#50.5", "");
        assertEquals("js_p_graph_data(0,1,202603,'05,1500,50.5#088#')", graph(1, 1));
    }

    @Test
    public void aNewDayStoresTheHeldWaterAndToastsOnceThePageHasStarted() {
        AppState held = new AppState(context);
        // A held water amount from the evening before the pinned day is saved so that startApp
        // finds a day change.
        held.waterDay = at(2026, 3, 9, 20, 0, 0);
        held.targetMl = 1500;
        held.targetFl = 50.5f;
        held.sizeTextAlt = "250#250";
        held.saveSettings();
        startApp();

        AppState stored = new AppState(context);
        // On the new day the held values reset to -1 and "-1" and waterDay moves to now, while the
        // held amount lands in the 9th's water row.
        assertEquals(-1f, stored.targetMl, 0f);
        assertEquals(-1f, stored.targetFl, 0f);
        assertEquals("-1", stored.sizeTextAlt);
        assertEquals(at(2026, 3, 10, 9, 0, 0), stored.waterDay);
        assertEquals("js_p_graph_data(0,1,202603,'09,1500,50.5#088#')", graph(1, 1));

        // The toast waits for the page: 3 s pass with none, then one appears a second after the
        // start code.
        idle(3000);
        assertNull(ShadowToast.getLatestToast());
        send("i");
        idle(1000);
        assertEquals(activity.getString(StringIds.messageText), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void weightsKeepTheirNoteAndOnlyFourPartsAreStored() {
        startApp();
        // A blank note is stored as "-1". The three-field record for the 8th stores nothing, so
        // only the 7th is listed.
        activity.webInterface.call4("p4wa", "20260307#70.5#155.5#11.5", "   ");
        activity.webInterface.call4("p4wa", "20260308#71#156", "note");
        call2("p4wlc", 0);
        send("p4_r_wl");
        assertEquals("js_p4_weightlist_data(0,1,202603,'1,07,70.5,155.5,11.5,-1#088#','-1')", page("js_p4_weightlist_data"));
    }

    @Test
    public void deleteClearsOneKindOfOneRow() {
        startApp();
        storeDays();
        // Ids read kind_row_date, with kind 1 weight, 2 water and 3 activity. The date must match
        // the row, so here nothing changes, while the next two clear water on row 1 and weight on
        // row 2.
        activity.webInterface.call3("p4del", "2_1_20260306"); // the id with another day: nothing
        activity.webInterface.call3("p4del", "2_1_20260305");
        activity.webInterface.call3("p4del", "1_2_20260307");
        call2("p4cc", 0);
        send("p4_r_cd");
        // Each calendar row is id, day, weight (3 values), water (2) and activity (3), with zeros
        // for a cleared or missing kind.
        assertEquals("js_p4_calendar_data(0,2,202603,'1,05,0,0,0,0,0,6000,250.5,45#088#2,07,0,0,0,0,0,0,0,0#088#','-1','')",
                page("js_p4_calendar_data"));

        // With the 5th's activity cleared too, the first month sent is February.
        activity.webInterface.call3("p4del", "3_1_20260305");
        send("p4_r_cd");
        assertEquals("js_p4_calendar_data(0,1,202602,'3,10,0,0,0,0,0,3000,100,20#088#','-1','')", page("js_p4_calendar_data"));
    }

    @Test
    public void theCalendarSendsAMonthOldestDayFirstAndClampsItsIndex() {
        startApp();
        send("p4_r_cd");
        // With nothing stored, only the index and a count of 1 are sent.
        assertEquals("js_p4_calendar_data(0,1)", page("js_p4_calendar_data"));

        storeDays();
        activity.webInterface.call4("p4sta", "19700101#100#1#1", "");
        activity.webInterface.call4("p4sta", "20260301#100#1#1", "");
        send("p4_r_cd");
        // Days run oldest first. After the two "-1" fields comes the latest stored weight with its
        // date.
        assertEquals("js_p4_calendar_data(0,2,202603,'5,01,0,0,0,0,0,100,1,1#088#1,05,0,0,0,1500,50.5,6000,250.5,45#088#"
                + "2,07,70.5,155.5,11.5,0,0,0,0,0#088#','-1','20260307,70.5,155.5,11.5')", page("js_p4_calendar_data"));

        // An index past the last month is clamped to 1, the oldest month sent, February.
        call2("p4cc", 5);
        send("p4_r_cd");
        assertEquals("js_p4_calendar_data(1,2,202602,'3,10,0,0,0,0,0,3000,100,20#088#','-1','20260307,70.5,155.5,11.5')",
                page("js_p4_calendar_data"));
    }

    @Test
    public void theWeightListRunsNewestFirstWithTheNextMonthsLatestWeight() {
        startApp();
        send("p4_r_wl");
        assertEquals("js_p4_weightlist_data(0,1)", page("js_p4_weightlist_data"));

        storeDays();
        activity.webInterface.call4("p4wa", "20260320#70#154.5#11", "");
        activity.webInterface.call4("p4wa", "20260201#72#158.5#11.5", "");
        activity.webInterface.call4("p4wa", "20260215#71.5#157.5#11.5", "");
        send("p4_r_wl");
        // The 20th comes before the 7th. The 8th of February is excluded from the last field,
        // which holds the day-15 weight, the latest of the month before.
        assertEquals("js_p4_weightlist_data(0,2,202603,'4,20,70,154.5,11,-1#088#2,07,70.5,155.5,11.5,Good: 1 kg!#088#','71.5,157.5,11.5')",
                page("js_p4_weightlist_data"));
    }

    @Test
    public void aNoteIsSentEncodedForAJavaScriptString() {
        startApp();
        storeDays();
        activity.webInterface.call("p4_r_n", 2);
        assertEquals("js_p4_weightnote_data('Good\\u003a 1 kg\\u0021')", web.last("js_p4_weightnote_data"));
    }

    @Test
    public void graphsGroupEachTypeByMonthOrYear() {
        startApp();
        assertEquals("js_p_graph_data(0,1)", graph(2, 1));

        storeDays();
        activity.webInterface.call4("p4wa", "20260320#70#154.5#11", "");
        activity.webInterface.call4("p4sta", "20250101#100#1#1", "");
        // Activity spans March, February and an earlier January, hence a month count of 3.
        assertEquals("js_p_graph_data(0,3,202603,'05,6000,250.5,45,4800#088#')", graph(0, 1));
        assertEquals("js_p_graph_data(0,1,202603,'05,1500,50.5#088#')", graph(1, 1));
        assertEquals("js_p_graph_data(0,1,202603,'07,70.5,155.5,11.5#088#20,70,154.5,11#088#')", graph(2, 1));
        // By year there is one row per month. February's distance is 3000 × 80 / 100 = 2400.
        assertEquals("js_p_graph_data(0,2,2026,'02,3000,100,20,2400#088#03,6000,250.5,45,4800#088#')", graph(0, 2));
        // Yearly weights are averaged over March's two records: (70.5 + 70) / 2 = 70.25, (155.5 +
        // 154.5) / 2 = 155 and (11.5 + 11) / 2 = 11.25.
        assertEquals("js_p_graph_data(0,1,2026,'03,70.25,155,11.25#088#')", graph(2, 2));
        call2("pgct", 0);
        call2("pgc", 1);
        send("p_r_gr");
        // One year back holds only the earlier January, where 100 steps give a distance of 80.
        assertEquals("js_p_graph_data(1,2,2025,'01,100,1,1,80#088#')", page("js_p_graph_data"));
    }
}
