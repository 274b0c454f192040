/*
 * Formats a Joda DateTime for display, putting the localized "today" or "yesterday" label in place
 * of the date when it falls on one of those calendar days, and printing dd.MM.yyyy otherwise; the
 * time is always appended as HH:mm:ss.
 */
package ch.calrerix.notfall.android.util;

import android.content.Context;

import ch.calrerix.notfall.android.R;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtils {

    private static DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd.MM.yyyy");

    private static DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm:ss");

    private DateUtils() {}

    public static String getUserFriendlyDateTimeString(Context context, DateTime dateTime) {
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        DateTime yesterday = today.minusDays(1);

        // Day, month and year are compared one by one, so the time of day is ignored; e.g.
        // 14:05:09 today gives the today label followed by 14:05:09.
        if (dateTime.getDayOfMonth() == today.getDayOfMonth()
                && dateTime.getMonthOfYear() == today.getMonthOfYear()
                && dateTime.getYear() == today.getYear()) {
            return String.format("%s %s", context.getString(R.string.today), timeFormatter.print(dateTime));
        } else if (dateTime.getDayOfMonth() == yesterday.getDayOfMonth()
                && dateTime.getMonthOfYear() == yesterday.getMonthOfYear()
                && dateTime.getYear() == yesterday.getYear()) {
            return String.format("%s %s", context.getString(R.string.yesterday), timeFormatter.print(dateTime));
        } else {
            return String.format("%s %s", dateFormatter.print(dateTime), timeFormatter.print(dateTime));
        }
    }
}
