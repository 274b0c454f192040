package ch.calrerix.notfall.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.StrictMode;
import android.preference.PreferenceManager;

/**
 * This class is used to manage default shared preferences
 */
public class PreferenceHelper {

    private static final String PREF_CONFIG_URL = "notfallConfigUrl";

    private static final String PREF_REGISTRATION_QUESTION = "registrationQuestionStatus";

    private Context context;

    public PreferenceHelper(Context context) {
        if (context == null) {
            throw new IllegalStateException("Context must not be null.");
        }
        this.context = context;
    }

    /**
     * Returns the RegistrationQuestionStatus value (see {@link RegistrationQuestionStatus}).
     *
     * @return the RegistrationQuestionStatus value
     */
    public synchronized RegistrationQuestionStatus getRegistrationQuestionStatus() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing entry reads as 0, i.e. NEVER_ASKED. A stored value outside 0..2 makes fromInt
        // return null.
        int status = preferences.getInt(PREF_REGISTRATION_QUESTION, 0);

        return RegistrationQuestionStatus.fromInt(status);
    }

    /**
     * Stores the given RegistrationQuestionStatus value
     */
    public synchronized void setRegistrationQuestionStatus(RegistrationQuestionStatus status) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // status must be non-null. apply() writes to disk asynchronously, but a following get
        // already sees the new value.
        preferences.edit().putInt(PREF_REGISTRATION_QUESTION, status.getIntValue()).apply();
    }

    /**
     * Returns the Uri of the configured config. If no config Uri is set, null is returned.
     *
     * @return the Uri of the configured config
     */
    public synchronized Uri getConfigUrl() {
        // permit disk reads in this thread, just to make sure we can fetch the shared preferences
        StrictMode.ThreadPolicy oldStrictMode = StrictMode.getThreadPolicy();
        // Disk reads are permitted only around loading the preferences. The previous policy is put
        // back right after, before the Uri is parsed.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldStrictMode).permitDiskReads().build());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String configUrlString = preferences.getString(PREF_CONFIG_URL, null);

        StrictMode.setThreadPolicy(oldStrictMode); // restore old strict mode

        Uri configUrl = null;
        if (configUrlString != null) {
            configUrl = Uri.parse(configUrlString);
        }

        return configUrl;
    }

    /**
     * Stores the given Config Uri in the user preferences.
     *
     * @param configUrl the configuration uri
     */
    public synchronized void setPrefConfigUrl(Uri configUrl) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String urlString = null;
        if (configUrl != null) {
            urlString = configUrl.toString();
        }
        // A null string removes the entry, so getConfigUrl returns null afterwards.
        preferences.edit().putString(PREF_CONFIG_URL, urlString).apply();
    }
}
