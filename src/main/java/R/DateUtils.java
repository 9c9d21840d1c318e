package R;

import android.text.TextUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers that build strings for the page. The public fields are shared, mutable settings.
 */
public abstract class DateUtils {
    public static String dateOrder="DMY";
    public static char digitSeparator;
    public static int pageLimit=5;

    /**
     * Swaps every apostrophe for the marker "#022#" so the text can sit inside a single-quoted
     * string on the page. Null input gives "".
     */
    public static String escapeQuotes(String input) {
        if (input != null) {
            return input.replaceAll("'", "#022#");
        }
        return "";
    }
    /**
     * Produces year*10000 + month*100 + day in the default time zone, so keys sort in calendar
     * order. Locale.ENGLISH keeps the digits ASCII so that parseInt accepts them.
     */
    public static int toDateKey(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        String dateString = sdf.format(millis);
        return Integer.parseInt(dateString);
    }


    /**
     * getShortMonths returns 13 entries, the last one empty. After filtering, 12 names from the
     * default locale remain, joined as 'Jan_Feb_..._Dec'.
     */
    public static String getShortMonthList() {
        String[] months = new DateFormatSymbols().getShortMonths();  // ["Jan", "Feb", "Mar", ...]

        // Filter out empty entries
        List<String> cleanMonths = new ArrayList<>();
        for (String m : months) {
            if (!m.trim().isEmpty()) {
                cleanMonths.add(m);
            }
        }

        // Join with "_" separator
        String result = TextUtils.join("_", cleanMonths);

        // Wrap in single quotes
        return "'" + result + "'";
    }
    /**
     * Output runs Monday through Sunday in the default locale, joined with "_" and wrapped in
     * single quotes.
     */
    public static String getShortWeekdayList() {
        String[] days = new DateFormatSymbols().getShortWeekdays();

        // Filter out empty entries caused by the 1-based weekday indexing
        List<String> cleanDays = new ArrayList<>();
        for (String d : days) {
            if (!d.trim().isEmpty()) {
                cleanDays.add(d);
            }
        }

        // Move Sunday (first) to end
        List<String> rotatedDays = new ArrayList<>();
        for (int i = 0; i < cleanDays.size(); i++) {
            if (i == 0) continue; // skip Sunday
            rotatedDays.add(cleanDays.get(i));
        }
        rotatedDays.add(cleanDays.get(0)); // Add Sunday at end

        // Join with "_"
        String result = TextUtils.join("_", rotatedDays);

        // Wrap in single quotes
        return "'" + result + "'";
    }

}
