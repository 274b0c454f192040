/*
 * Runs configuration updates on the IntentService worker thread, one intent at a time. Callers
 * build an intent with one of the two static factories. onHandleIntent then either fetches the
 * configuration for a new token or refreshes all stored configurations, both through the injected
 * ConfigUpdater. The work is wrapped in a loading indicator and is followed by a broadcast asking
 * for a version check.
 */
package ch.calrerix.notfall.android.config;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import ch.calrerix.notfall.android.HeaderBarFragment;

import com.google.inject.Inject;

import roboguice.service.RoboIntentService;

public class ConfigUpdateService extends RoboIntentService {

    /**
     * Each factory sets only one of these two extras, so an intent carries either a force flag or
     * a new token.
     */
    private static final String EXTRA_FORCE_UPDATE = "forceUpdate";

    private static final String EXTRA_NEW_TOKEN = "newToken";

    @Inject
    private ConfigUpdater configUpdater;

    /**
     * The superclass uses the simple class name to name its worker thread.
     */
    public ConfigUpdateService() {
        super(ConfigUpdateService.class.getSimpleName());
    }

    private boolean isForcedUpdate(final Intent intent) {
        return intent.getBooleanExtra(EXTRA_FORCE_UPDATE, false);
    }

    private String getNewToken(final Intent intent) {
        return intent.getStringExtra(EXTRA_NEW_TOKEN);
    }

    /**
     * Builds an intent for refreshing all stored configurations; with forceUpdate true, the
     * updater first clears the last update time.
     */
    public static Intent buildConfigUpdateIntent(final Context appContext, final boolean forceUpdate) {
        final Intent intent = new Intent(appContext, ConfigUpdateService.class);
        intent.putExtra(EXTRA_FORCE_UPDATE, forceUpdate);
        return intent;
    }

    /**
     * Builds an intent for fetching one token's configuration; a null newToken reads back as null,
     * so the intent falls back to a non-forced refresh of all configurations.
     */
    public static Intent buildConfigUpdateIntent(final Context appContext, final String newToken) {
        final Intent intent = new Intent(appContext, ConfigUpdateService.class);
        intent.putExtra(EXTRA_NEW_TOKEN, newToken);
        return intent;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final boolean forcedUpdate = isForcedUpdate(intent);
        final String newToken = getNewToken(intent);

        HeaderBarFragment.SetLoadingIndicator(getApplication(), true, "App.Config");

        // A token takes precedence, and the force flag is not read in that branch.
        if (newToken != null) {
            configUpdater.updateConfigurationForNewToken(newToken);
        } else {
            configUpdater.updateAllExistingConfigurations(forcedUpdate);
        }

        // Turned off under the same tag that switched it on; the updater methods log IOExceptions
        // instead of throwing them, so this runs after both success and failure.
        HeaderBarFragment.SetLoadingIndicator(getApplication(), false, "App.Config");
        LocalBroadcastManager.getInstance(getApplication())
                .sendBroadcast(new Intent("ch.calrerix.notfall.android.event.VERSION_CHECK_REQUIRED"));
    }

}
