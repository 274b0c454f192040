package ch.calrerix.notfall.android.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class is used to manage notification IDs.
 */
public class NotificationIdHelper {

    private static final String NOTIFICATION_PREFS = "NOTIFICATION_PREFS";

    private static final String LAST_USED_NOTIFICATION_ID = "LAST_USED_NOTIFICATION_ID";

    private Application applicationContext;

    public NotificationIdHelper(Application context) {
        if (context == null) {
            throw new IllegalStateException("Context must not be null.");
        }
        applicationContext = context;
    }

    /**
     * Returns the next available notification ID.
     *
     * @return the next available notification ID
     */
    public synchronized int getNextNotificationId() {
        SharedPreferences preferences = applicationContext.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE);
        int nextId = preferences.getInt(LAST_USED_NOTIFICATION_ID, 0);
        if (nextId < Integer.MAX_VALUE) {
            nextId++;
        } else {
            nextId = 1;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(LAST_USED_NOTIFICATION_ID, nextId);
        editor.commit(); // persist synchronously, hence commit() instead of apply()

        return nextId;
    }
}
