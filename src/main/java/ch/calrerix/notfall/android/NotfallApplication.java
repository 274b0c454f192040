/*
 * Sets up process-wide state at app start: injects its members, may replace the default HTTPS
 * socket factory, detects a first install or a version change, resets stored state on such a
 * change, makes sure a config URL preference exists and starts token registration. The version
 * check must run before upgradeVersion, because it stores the new version code and returns the
 * pair that decides whether and how the reset runs.
 */
package ch.calrerix.notfall.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import ch.calrerix.notfall.android.auth.AuthenticationContext;
import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.FileResourceManager;
import ch.calrerix.notfall.android.util.PreferenceHelper;
import ch.calrerix.notfall.android.util.RegistrationQuestionStatus;

import com.google.inject.Inject;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.tuple.Pair;

import roboguice.RoboGuice;
import roboguice.util.Ln;

public class NotfallApplication extends Application {

    /**
     * Default shared preferences key for the version code seen on the previous start; a missing
     * key is read as -1.
     */
    private static final String PREF_VERSION_CODE = "versionCode";

    @Inject private AuthenticationContext authenticationContext;

    @Inject private ConfigManager configManager;

    @Inject private FileResourceManager fileResourceManager;

    @Override
    public void onCreate() {
        super.onCreate();

        Ln.setLoggingLevel(Log.INFO);
        // Must run before the injected fields are used in upgradeVersion.
        RoboGuice.injectMembers(this, this);

        Ln.d("Application created");

        // Any nonzero value of the ignore_ssl_errors resource installs the socket factory.
        if (getResources().getInteger(R.integer.ignore_ssl_errors) != 0) {
            // do not use in production app!
            trustAllSSLCerts();
        }

        PreferenceHelper prefs = new PreferenceHelper(this);

        Pair<Integer, Integer> oldAndNewVersionCode = checkIfAppWasUpgraded();
        Integer oldVersionCode = oldAndNewVersionCode.getLeft();
        Integer currentVersionCode = oldAndNewVersionCode.getRight();

        // On a first install the old code is null, so equals returns false and the reset runs too.
        if (!currentVersionCode.equals(oldVersionCode)) {
            upgradeVersion(oldVersionCode, currentVersionCode, prefs);
        }

        // Covers starts without a version change where no config URL is stored yet.
        if (prefs.getConfigUrl() == null) {
            prefs.setPrefConfigUrl(Uri.parse(getString(R.string.config_url)));
        }

        if (BuildConfig.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Token registration is started on every app start, with or without a version change.
        new NotfallTokenRegisterService().execute(getApplicationContext());
    }

    /**
     * Runs for a first install and for any version change, a downgrade included, since the caller
     * only tests for inequality. Stored configurations are cleared each time; auth tokens are kept
     * except on a first install.
     */
    private void upgradeVersion(Integer oldVersionCode, Integer newVersionCode, PreferenceHelper prefs) {

        if (oldVersionCode == null) {
            Ln.i("Upgrade or first-time install detected (version: %d)", newVersionCode);
        } else {
            Ln.i("Upgrade detected (old: %d, new: %d), will clear stored configurations, but retain auth tokens",
                    oldVersionCode,
                    newVersionCode);
        }

        // reset to the default config url
        prefs.setPrefConfigUrl(Uri.parse(getString(R.string.config_url)));

        prefs.setRegistrationQuestionStatus(RegistrationQuestionStatus.NEVER_ASKED);

        // on a first install, any stored token is left over and is cleared
        if (oldVersionCode == null && authenticationContext.getSelectedToken() != null) {
            authenticationContext.clearSilently();
        }

        configManager.clear();

        // An upgrade from 24200 clears the GCM preferences, one from 24500 does not, and a first
        // install clears them too.
        if (oldVersionCode == null || oldVersionCode < 24300) {
            // clear stored GCM preferences
            SharedPreferences noBackupPrefs = getSharedPreferences("GCM", Context.MODE_PRIVATE);
            noBackupPrefs.edit().clear().apply();
        }
    }

    /**
     * Throws ClassCastException if the application object is not a NotfallApplication.
     */
    public static NotfallApplication from(Context context) {
        return (NotfallApplication) context.getApplicationContext();
    }

    /**
     * Affects every HttpsURLConnection opened later in the process; a failure at any step ends
     * startup with IllegalStateException.
     */
    private void trustAllSSLCerts() {

        // Install a socket factory backed by the platform's trust managers
        SSLContext sc;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the trust managers use the platform's default trusted
            // certificates.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            sc = SSLContext.getInstance("SSL");

            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

        } catch (Exception e) {
            throw new IllegalStateException("Unable to install custom socket factory", e);
        }
    }

    /**
     * Returns the old and current version codes, old being null on a first install, and writes the
     * current code whenever it differs from the stored one. Example: stored 24200 with 24500
     * installed gives (24200, 24500) and stores 24500, so the next start gives (24500, 24500).
     */
    private Pair<Integer, Integer> checkIfAppWasUpgraded() {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Unable to determine version code", e);
        }
        int currentVersionCode = packageInfo.versionCode;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int storedVersionCode = prefs.getInt(PREF_VERSION_CODE, -1);

        if (storedVersionCode == -1) {
            // first install
            prefs.edit().putInt(PREF_VERSION_CODE, currentVersionCode).commit();
            return Pair.of(null, currentVersionCode);
        } else if (currentVersionCode == storedVersionCode) {
            // no upgrade, but ordinary start
            return Pair.of(storedVersionCode, currentVersionCode);
        } else {
            // upgrade
            prefs.edit().putInt(PREF_VERSION_CODE, currentVersionCode).commit();
            return Pair.of(storedVersionCode, currentVersionCode);
        }
    }
}
