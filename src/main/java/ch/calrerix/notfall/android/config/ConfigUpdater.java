/*
 * Downloads signed configuration documents for each access token and checks each signature against
 * a bundled certificate. Verified documents are parsed, the files they reference are fetched, and
 * everything is stored through ConfigManager and FileResourceManager. Every request URL carries
 * device details, and a body is only read on HTTP 200 with a signature header present. After
 * storing, the updater reports to the config's sync-status URL whether all referenced files are
 * present. Both public entry points are synchronized on this singleton, so a token registration
 * and a bulk refresh do not overlap, and the rest of the app learns of results through local
 * broadcasts.
 */
package ch.calrerix.notfall.android.config;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Pair;

import ch.calrerix.notfall.android.R;
import ch.calrerix.notfall.android.auth.AuthenticationContext;
import ch.calrerix.notfall.android.util.DeviceHelper;
import ch.calrerix.notfall.android.util.PreferenceHelper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

import roboguice.util.Ln;

@Singleton
public class ConfigUpdater {

    private static final int CONFIG_RELOAD_INTERVAL_SECONDS = 0;

    @Inject
    private Application application;

    @Inject
    private ConfigManager configManager;

    @Inject
    private FileResourceManager fileResourceManager;

    @Inject
    private AuthenticationContext authenticationContext;

    @Inject
    private ConfigUpdater configUpdater;

    /**
     * Checks the active config against the stored files for the selected token; only
     * updateAllExistingConfigurations uses this, to force a refresh when files are missing.
     */
    private boolean isCurrentConfigSynced() {
        final NotfallConfig currentConfig = configManager.getConfig();
        final SyncVerifier syncVerifier = new SyncVerifier(authenticationContext.getSelectedToken(), currentConfig,
                fileResourceManager);
        return syncVerifier.verify();
    }

    /**
     * The update interval is currently not applied; the interval is always reported as expired.
     *
     * @return true
     */
    private boolean isConfigUpdateIntervalExpired() {
        configManager.getLastConfigUpdate();
        return true;
    }

    /**
     * Builds the query in this order: token (only when non-null; null requests the default
     * configuration), push, uuid, appversion, plattform, plattformversion and sprache.
     */
    private String buildConfigUrl(final String token) {
        final PreferenceHelper preferenceHelper = new PreferenceHelper(application);
        final Uri.Builder configUrlBuilder = preferenceHelper.getConfigUrl().buildUpon();
        if (token != null) {
            configUrlBuilder.appendQueryParameter("token", token);
        }

        // Push counts as enabled only when Firebase already holds an instance token at the time
        // the URL is built.
        boolean pushEnabled = (FirebaseInstanceId.getInstance().getToken() != null);
        if (pushEnabled) {
            Ln.i("Push enabled");
        } else {
            Ln.i("Push disabled");
        }
        configUrlBuilder.appendQueryParameter("push", Boolean.toString(pushEnabled));
        configUrlBuilder.appendQueryParameter("uuid", DeviceHelper.getDeviceId(application));
        configUrlBuilder.appendQueryParameter("appversion", DeviceHelper.getAppVersionName(application));
        configUrlBuilder.appendQueryParameter("plattform", DeviceHelper.getPlatformName());
        configUrlBuilder.appendQueryParameter("plattformversion", DeviceHelper.getSystemVersion());
        configUrlBuilder.appendQueryParameter("sprache", DeviceHelper.getSystemLanguage());
        return configUrlBuilder.build().toString();
    }

    /**
     * Returns the parsed config only when the signature matches and parsing succeeds; null covers
     * both failures, and a bad signature skips parsing entirely.
     */
    private NotfallConfig checkReceivedConfig(final byte[] rawConfigData, final String receivedSignature) {
        final NotfallConfig newConfig;
        if (!checkSignature(rawConfigData, receivedSignature)) {
            Ln.e("Signature mismatch, discarding");
            newConfig = null;
        } else {
            Ln.d("Signature check succeeded");
            newConfig = parseConfig(rawConfigData);
            if (newConfig == null) {
                Ln.e("Config data is not well-formed, discarding");
            } else {
                Ln.d("Config data is well-formed");
            }
        }
        return newConfig;
    }

    /**
     * Fetch and activate the configuration for a new token.
     *
     * @param newToken string to update
     */
    public synchronized void updateConfigurationForNewToken(final String newToken) {
        // No If-None-Match header is sent on this path, so the server is expected to return the
        // full body for the new token.
        final String configUrlStr = buildConfigUrl(newToken);
        // The query contains the token, so only the base url is logged
        Ln.d("Fetching config for new token using config url: '%s'",
                Uri.parse(configUrlStr).buildUpon().clearQuery().build().toString());
        HttpURLConnection conn = null;
        try {
            final URL configUrl = new URL(configUrlStr);
            conn = (HttpURLConnection) configUrl.openConnection();

            // getResponseCode sends the request and blocks until the status line arrives.
            final int rc = conn.getResponseCode();
            if (rc == HttpURLConnection.HTTP_OK) {
                final String receivedETag = conn.getHeaderField("ETag");
                // The signature travels in a response header, not in the body; without it,
                // processResponse discards the response.
                final String receivedSignature = conn.getHeaderField("x-amz-meta-signature");

                Ln.d("Server returned HTTP 200, ETag = %s", receivedETag != null ? receivedETag : "<none>");

                final Pair<NotfallConfig, byte[]> newConfigAndData = processResponse(receivedSignature,
                        conn.getInputStream());
                // On a signature or parse failure nothing is stored and no broadcast is sent, so
                // listeners receive neither CONFIG_UPDATED nor REGISTRATION_FAILED.
                if (newConfigAndData == null) {
                    return;
                }

                final NotfallConfig newConfig = newConfigAndData.first;
                Ln.i("Config is ok, downloading associated resources");
                // Resources are downloaded before the config is stored and activated, so the files
                // that downloaded successfully are already on disk when the new config becomes
                // active.
                downloadResources(newToken, newConfig);

                Ln.i("Config updated, new ETag = %s", receivedETag != null ? receivedETag : "<none>");
                // The raw bytes are stored together with the parsed config; these are the same
                // bytes the signature was checked over.
                configManager.storeAndActivateConfig(newToken, newConfig, newConfigAndData.second, receivedETag);

                final SyncVerifier syncVerifier = new SyncVerifier(authenticationContext.getSelectedToken(),
                        newConfig, fileResourceManager);
                // Activation has already happened at this point; the verification result is only
                // reported to the server and does not undo activation.
                if (syncVerifier.verify()) {
                    Ln.d("Configuration verified, sync complete");
                    publishSyncResult(newConfig, true);
                } else {
                    Ln.w("Configuration not completely synced, attempting to download resources");
                    publishSyncResult(newConfig, false);
                }

                LocalBroadcastManager.getInstance(application).sendBroadcast(
                        new Intent("ch.calrerix.notfall.android.event.CONFIG_UPDATED"));

            } else {
                Ln.e("Non-200 status code received for newly received token: %d, discarding it", rc);
                // Signal that the new token could not be registered.
                LocalBroadcastManager.getInstance(application).sendBroadcast(
                        new Intent("ch.calrerix.notfall.android.event.REGISTRATION_FAILED"));
            }
        } catch (final IOException ex) {
            Ln.e(ex, "Error updating configuration");
        } finally {
            // Releases the connection on every path, including the early return after a rejected
            // response.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Update the configurations of all available tokens, or the default configuration if there is no token.
     *
     * @param forcedUpdate if the update need to be forced
     */
    public synchronized void updateAllExistingConfigurations(final boolean forcedUpdate) {
        Ln.i("Updating all existing configurations");

        // Decides whether to poll: a forced update clears the last update time, an unsynced config
        // always polls, and otherwise the interval check decides; only that last case can return
        // early.
        final boolean currentConfigSynced = isCurrentConfigSynced();

        if (forcedUpdate) {
            Ln.i("Forced update, not applying update interval policy");
            configManager.clearLastConfigUpdate();
        } else if (!currentConfigSynced) {
            Ln.i("Current configuration not completely synced, will attempt to update");
        } else {
            final boolean updateNeeded = isConfigUpdateIntervalExpired();
            if (!updateNeeded) {
                Ln.d("Config is fresh, not polling");
                return;
            }

            Ln.i("Config update interval expired, will try to update");
        }

        final String currentToken = authenticationContext.getSelectedToken();
        Set<String> tokens = authenticationContext.getAvailableTokens();
        // With no tokens, a single null entry is used, so the loop fetches the default
        // configuration exactly once.
        if (tokens.isEmpty()) {
            tokens = Collections.singleton(null);
        }

        for (final String token : tokens) {
            final String configUrlStr = buildConfigUrl(token);
            // The query contains the token, so only the base url is logged
            Ln.d("Using config url: '%s'", Uri.parse(configUrlStr).buildUpon().clearQuery().build().toString());
            try {
                final URL configUrl = new URL(configUrlStr);
                final HttpURLConnection conn = (HttpURLConnection) configUrl.openConnection();

                // A stored ETag makes the request conditional, which lets the server answer 304
                // without a body.
                final String existingETag = configManager.getConfigETag(token);
                if (existingETag != null) {
                    Ln.d("Using If-None-Match: " + existingETag);
                    conn.setRequestProperty("If-None-Match", existingETag);
                }

                final int rc = conn.getResponseCode();
                if (rc == HttpURLConnection.HTTP_OK) {
                    final String receivedETag = conn.getHeaderField("ETag");
                    final String receivedSignature = conn.getHeaderField("x-amz-meta-signature");

                    Ln.d("Server returned HTTP 200, ETag = %s", receivedETag != null ? receivedETag : "<none>");

                    final Pair<NotfallConfig, byte[]> newConfig = processResponse(receivedSignature,
                            conn.getInputStream());
                    // An invalid response skips to the next token without storing anything or
                    // publishing a sync result for this one.
                    if (newConfig == null) {
                        continue;
                    }

                    Ln.i("Config is ok, downloading associated resources");
                    // Resources are downloaded before the config is stored, as in the new-token
                    // path.
                    downloadResources(token, newConfig.first);

                    Ln.i("Config updated, new ETag = %s", receivedETag != null ? receivedETag : "<none>");
                    // storeConfig does not activate the config; CONFIG_UPDATED is broadcast only
                    // when this token is the selected one, including the case where both are null.
                    configManager.storeConfig(token, newConfig.first, newConfig.second, receivedETag);

                    if (tokensAreEqual(currentToken, token)) {
                        LocalBroadcastManager.getInstance(application).sendBroadcast(
                                new Intent("ch.calrerix.notfall.android.event.CONFIG_UPDATED"));
                    }
                } else if (rc == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    Ln.d("Server returned HTTP 304, existing config for %s token is up-to-date",
                            token != null ? "registered" : "default");

                    // Resources may still be missing even though the config itself is unchanged.
                    final NotfallConfig config = configManager.getConfigs().get(token);
                    // A 304 for a token with no stored config counts as up to date, so
                    // downloadResources is never called with null here.
                    if (!isConfigUpToDate(token, config)) {
                        downloadResources(token, config);
                    }
                } else if (rc == HttpURLConnection.HTTP_FORBIDDEN) {
                    Ln.w("Server returned HTTP 403, discarding currently active token, will try and refetch config without token");
                    // Only a real token is cleared and its config removed; for the default
                    // request, a 403 still leads to the restart below.
                    if (token != null) {
                        authenticationContext.clearToken(token);
                        configManager.removeConfiguration(token);
                        configManager.reloadAllConfigurations();
                    }
                    // Queues a forced refresh as a new service intent and then stops the loop, so
                    // any remaining tokens are handled by that later run, without the cleared
                    // token.
                    final Intent updateConfigIntent = ConfigUpdateService.buildConfigUpdateIntent(application, true);
                    application.startService(updateConfigIntent);
                    break;
                } else {
                    Ln.e("Unknown HTTP status code returned: %d", rc);
                    // Any other status stops processing for all remaining tokens, not just this
                    // one.
                    break;
                }

                // Reached only after a 200 or a 304; the config is read back from ConfigManager so
                // that both cases verify the stored copy.
                final NotfallConfig config = configManager.getConfigs().get(token);
                final SyncVerifier syncVerifier = new SyncVerifier(token, config, fileResourceManager);
                if (syncVerifier.verify()) {
                    Ln.d("Configuration verified, sync complete");
                    publishSyncResult(config, true);
                } else {
                    Ln.w("Configuration not completely synced, will attempt to download resources later");
                    publishSyncResult(config, false);
                }
            } catch (final IOException ex) {
                Ln.e(ex, "Error updating configuration");
            }
        }
    }

    /**
     * A missing config counts as up to date, so the caller skips downloading for it.
     */
    private boolean isConfigUpToDate(String token, NotfallConfig config) {
        final boolean upToDate;
        if (config != null) {
            final SyncVerifier syncVerifier = new SyncVerifier(token, config, fileResourceManager);
            upToDate = syncVerifier.verify();
        } else {
            upToDate = true;
        }
        return upToDate;
    }

    /**
     * Returns the parsed config paired with the exact bytes that were signed. Returns null when
     * the signature header is missing, the body can't be read, or verification or parsing fails.
     */
    private Pair<NotfallConfig, byte[]> processResponse(final String receivedSignature, final InputStream in) {
        Pair<NotfallConfig, byte[]> result = null;
        if (receivedSignature == null) {
            Ln.e("No signature received in response, discarding");
        } else {
            final byte[] rawConfigData;
            try {
                rawConfigData = IOUtils.toByteArray(in);
            } catch (IOException e) {
                Ln.e(e, "Failed to read config");
                return result;
            }

            // The whole body is held in memory, because it is needed both for the signature check
            // and for storage.
            Ln.d("Read %d bytes of config data", rawConfigData.length);
            final NotfallConfig newConfig = checkReceivedConfig(rawConfigData, receivedSignature);
            if (newConfig != null) {
                result = Pair.create(newConfig, rawConfigData);
            }
        }
        return result;
    }

    /**
     * Parse the config in JSON config.
     *
     * @param configData config to parse
     * @return NotfallConfig with data
     */
    private NotfallConfig parseConfig(final byte[] configData) {
        // Any exception thrown by the parser, not only I/O errors, results in null.
        final ByteArrayInputStream in = new ByteArrayInputStream(configData);
        final NotfallConfig config;
        try {
            config = new JsonConfigParser().parse(in);
        } catch (final Exception ex) {
            Ln.e(ex, "Failed to parse received config");
            return null;
        }
        return config;
    }

    /**
     * Verifies a SHA1withRSA signature over the raw body, using the X.509 certificate in the raw
     * resource sign. A malformed Base64 string, an unreadable certificate or a wrong signature all
     * return false instead of throwing.
     */
    private boolean checkSignature(final byte[] configData, final String signatureBase64) {
        try {
            final byte[] rawSignature = Base64.decode(signatureBase64, Base64.DEFAULT);

            final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            final X509Certificate cert = (X509Certificate) certFactory.generateCertificate(application.getResources().openRawResource(R.raw.sign));
            final Signature sha1RSASig = Signature.getInstance("SHA1withRSA");
            sha1RSASig.initVerify(cert);
            sha1RSASig.update(configData);
            return sha1RSASig.verify(rawSignature);
        } catch (final Exception ex) {
            Ln.e(ex, "Signature verification failed");
        }
        return false;
    }


    /**
     * First removes stored files that the config no longer lists, then downloads only the
     * representations not already stored. Failed downloads are not retried here.
     */
    private void downloadResources(final String token, final NotfallConfig newConfig) {
        Ln.i("Downloading resources for config...");

        // Collects failures for logging only. For example, resource A with two failing
        // representations and B with one gives failedDownloads 3 and logs the names [A, B].
        final Map<String, List<ResourceRepresentation>> failedResourceDownloads = new LinkedHashMap<>();
        final Resources resources = newConfig.getResources();
        int failedDownloads = 0;

        Ln.i("Remove Resource missing in Config");
        fileResourceManager.cleanResources(token, resources);

        Ln.i("Add or Update Resources from Config");

        for (final String resourceName : resources.getResourceNames()) {
            final List<ResourceRepresentation> resourceRepresentations = resources.getResourceRepresentations(
                    resourceName);
            for (final ResourceRepresentation repr : resourceRepresentations) {
                if (!fileResourceManager.hasResourceRepresentation(token, repr)) {
                    final boolean didDownload = downloadResourceRepresentation(token, resourceName, repr);
                    if (!didDownload) {
                        List<ResourceRepresentation> failedReprs = failedResourceDownloads.get(resourceName);
                        if (failedReprs == null) {
                            failedReprs = new ArrayList<>();
                            failedResourceDownloads.put(resourceName, failedReprs);
                        }
                        failedReprs.add(repr);
                        failedDownloads += 1;
                    }
                }
            }
        }

        // Sent even when some downloads failed, so receivers cannot assume every file is present.
        LocalBroadcastManager.getInstance(application).sendBroadcast(new Intent(ResourceDownloadReceiver.ACTION));

        if (failedDownloads > 0) {
            Ln.e("%d resource downloads failed, will attempt to download on next sync", failedDownloads);
            Ln.e("Resources that failed: " + failedResourceDownloads.keySet());
        }
    }

    /**
     * Reports through a GET on the config's sync-status URL with status and uuid parameters, and
     * only logs the response code. A missing uuid or URL skips the report.
     */
    private void publishSyncResult(final NotfallConfig config, final boolean syncStatus) {
        Ln.i("Publishing sync status: %s", Boolean.toString(syncStatus));

        final String uuid = DeviceHelper.getDeviceId(application);
        if (uuid == null) {
            Ln.e("Not communicating sync, no UUID could be determined");
            return;
        }

        if (config.getSyncStatusUrl() == null) {
            Ln.e("Can not publish synchronization result, no sync status url in config");
            return;
        }

        final Uri.Builder syncUrlBuilder = Uri.parse(config.getSyncStatusUrl()).buildUpon();
        syncUrlBuilder.appendQueryParameter("status", Boolean.toString(syncStatus));
        syncUrlBuilder.appendQueryParameter("uuid", uuid);
        final String syncUrlStr = syncUrlBuilder.build().toString();
        Ln.d("Using sync url: '%s'", syncUrlStr);

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(syncUrlStr).openConnection();
            final int sc = conn.getResponseCode();
            Ln.i("Sync handler returned HTTP status code: " + sc);
        } catch (final MalformedURLException ex) {
            // A malformed URL is rethrown as an unchecked exception, which passes through the
            // callers' IOException handlers; network errors are only logged.
            throw new IllegalStateException("Malformed url: " + syncUrlStr, ex);
        } catch (final IOException ex) {
            Ln.e(ex, "Publishing sync status failed");
        }
    }


    /**
     * Returns true only on HTTP 200, after the body has been handed to storeResource. Any other
     * status or any exception, including a bad URL or a storage failure, returns false.
     */
    private boolean downloadResourceRepresentation(final String token,
                                                   final String resourceName,
                                                   final ResourceRepresentation representation) {
        try {
            final URL resourceUrl = new URL(representation.getUrl());
            final HttpURLConnection conn = (HttpURLConnection) resourceUrl.openConnection();
            final int rc = conn.getResponseCode();
            if (rc == HttpURLConnection.HTTP_OK) {
                fileResourceManager.storeResource(token, conn.getInputStream(), resourceName, representation);
                Ln.i("Downloaded resource from URL: " + representation.getUrl());
                return true;
            } else {
                Ln.e("Failed to download resource '%s' from URL: %s, HTTP status code: %d, will try later",
                        resourceName, resourceUrl, rc);
            }
        } catch (final Exception ex) {
            Ln.e(ex, "Failed to download resource '%s' from URL '%s'", resourceName, representation.getUrl());
        }
        return false;
    }

    /**
     * Null-safe equality in which two nulls are equal, so the default config counts as current
     * when no token is selected.
     */
    private boolean tokensAreEqual(final String token1, final String token2) {
        return token1 != null ? token1.equals(token2) : token2 == null;
    }

}
