/*
 * Drives ConfigUpdater, ConfigManager, FileResourceManager and AuthenticationContext, injected
 * through AppHarness before each test, against the inherited backend or a one-off local
 * HttpServer. The tests cover configs whose signature header is missing or does not match,
 * re-fetching a resource whose stored record was removed, a refused token that is dropped in
 * favour of the anonymous config, resource paths that climb out of their folder, org unit fallback
 * and switching, and token broadcasts. Several tests read or edit the SharedPreferences files the
 * managers use, so the preference keys shown here are part of what is checked.
 */
package ch.calrerix.notfall.android.config;

import static ch.calrerix.notfall.android.AppHarness.inject;
import static ch.calrerix.notfall.android.AppHarness.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import ch.calrerix.notfall.android.AppHarness;
import ch.calrerix.notfall.android.BackendTestCase;
import ch.calrerix.notfall.android.auth.AuthenticationContext;
import ch.calrerix.notfall.android.util.PreferenceHelper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The branches the configuration jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConfigUpdaterTest extends BackendTestCase {

    private ConfigManager configManager;
    private ConfigUpdater configUpdater;
    private AuthenticationContext authenticationContext;

    @Before
    public void injectManagers() {
        configManager = inject(ConfigManager.class);
        configUpdater = inject(ConfigUpdater.class);
        authenticationContext = inject(AuthenticationContext.class);
    }

    /** A config server answering the anonymous config with the given signature header, or none. */
    private HttpServer configServer(final String signature) throws Exception {
        final byte[] body = Files.readAllBytes(new File("stubs/backend/configs/anonymous.json").toPath());
        // Port 0 lets the system choose a free port, which is read back below to point the app's
        // config URL preference at this server.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/config", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                if (signature != null) {
                    exchange.getResponseHeaders().set("x-amz-meta-signature", signature);
                }
                exchange.getResponseHeaders().set("ETag", "\"unsigned\"");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        new PreferenceHelper(AppHarness.app()).setPrefConfigUrl(Uri.parse("http://localhost:" + server.getAddress().getPort() + "/config"));
        return server;
    }

    @Test
    public void configWithoutOrWithWrongSignatureIsDiscarded() throws Exception {
        // Runs once with no signature header and once with a given Base64 value. Each time, no
        // ETag may be stored for the anonymous config and the bundled menu title must remain.
        for (String signature : Arrays.asList(null, "c2lnbmVkIGJ5IHNvbWVib2R5IGVsc2U=")) {
            HttpServer server = configServer(signature);
            try {
                configUpdater.updateAllExistingConfigurations(true);
            } finally {
                server.stop(0);
            }
            assertNull(configManager.getConfigETag(null));
            assertEquals("Emergency", configManager.getConfig().getMainMenu().getTitle());
        }
    }

    @Test
    public void notModifiedConfigDownloadsOnlyTheMissingResources() throws Exception {
        // The first update is expected to fetch each resource once, so the /res/ request count
        // equals the number of resource names.
        configUpdater.updateAllExistingConfigurations(false);
        assertEquals(configManager.getConfig().getResources().getResourceNames().size(), requests(backend, "/res/").size());
        // Removing this key from the resources preferences drops the app's record of the icon. The
        // next update must then fetch exactly that file again, so the last request is the icon and
        // the count grows by one.
        AppHarness.app().getSharedPreferences("resources", Context.MODE_PRIVATE).edit()
                .remove("default_hash_img/icon_tel.png").commit();

        configUpdater.updateAllExistingConfigurations(false);

        List<String> downloads = requests(backend, "/res/");
        assertEquals("GET /res/img/icon_tel.png", downloads.get(downloads.size() - 1));
        assertEquals(configManager.getConfig().getResources().getResourceNames().size() + 1, downloads.size());
    }

    @Test
    public void forbiddenTokenIsDroppedAndTheAnonymousConfigFetched() throws Exception {
        byte[] data = Files.readAllBytes(new File("stubs/backend/configs/demo-anna.json").toPath());
        NotfallConfig config = new JsonConfigParser().parse(new ByteArrayInputStream(data));
        // The update is expected to find this token refused, remove it from the available tokens,
        // forget its ETag and activate the anonymous config. runStartedServices runs the services
        // started meanwhile before the checks.
        configManager.storeAndActivateConfig("revoked", config, data, "\"old\"");
        assertEquals("Anna Muster", configManager.getConfig().getInformation().getUsername());

        configUpdater.updateAllExistingConfigurations(false);
        AppHarness.runStartedServices();

        assertTrue(authenticationContext.getAvailableTokens().isEmpty());
        assertNull(configManager.getConfigETag("revoked"));
        assertEquals("Emergency (updated)", configManager.getConfig().getMainMenu().getTitle());
    }

    @Test
    public void resourcePathOutsideTheResourcesFolderIsRefused() throws Exception {
        // The ".." in Path points outside the resources folder; storing must neither write the
        // file beside that folder nor record the resource as present.
        ResourceRepresentation escaping = new ResourceRepresentation(new ObjectMapper().readTree(
                "{\"Url\": \"http://localhost:8787/res/x\", \"Path\": \"../outside.txt\", \"Hash\": \"h\"}"));
        FileResourceManager fileResourceManager = inject(FileResourceManager.class);

        fileResourceManager.storeResource(null, new ByteArrayInputStream("x".getBytes("UTF-8")), "x", escaping);

        assertFalse(new File(AppHarness.app().getDir("resources", Context.MODE_PRIVATE), "outside.txt").exists());
        assertFalse(fileResourceManager.hasResourceRepresentation(null, escaping));
    }

    @Test
    public void configManagerFallsBackToAnonymousConfigAndFirstOrgUnit() throws Exception {
        // A token with no stored config is expected to make getConfig fall back to the anonymous
        // one.
        authenticationContext.storeLoginToken("no-config");
        assertEquals("Emergency", configManager.getConfig().getMainMenu().getTitle());

        byte[] data = Files.readAllBytes(new File("stubs/backend/configs/demo-anna.json").toPath());
        configManager.storeAndActivateConfig("demo-anna", new JsonConfigParser().parse(new ByteArrayInputStream(data)), data, null);
        // The selected org unit is kept under config.<token>.selectedOrgUnit. A name matching no
        // unit is expected to give the first unit, and switching to such a name returns false.
        AppHarness.app().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("config.demo-anna.selectedOrgUnit", "Closed office").commit();
        assertEquals("Zurich", configManager.getSelectedOrgUnit().getDescription());

        assertTrue(configManager.switchOrgUnit("demo-anna", "Bern"));
        assertEquals("Bern", configManager.getSelectedOrgUnit().getDescription());
        assertFalse(configManager.switchOrgUnit("demo-anna", "Closed office"));

        // No log message or logged stack trace may contain either token string.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            String text = log.msg + (log.throwable != null ? android.util.Log.getStackTraceString(log.throwable) : "");
            assertFalse(text, text.contains("no-config") || text.contains("demo-anna"));
        }
    }

    @Test
    public void authenticationContextSwitchesAndDropsTokens() {
        final List<String> events = new ArrayList<>();
        // LocalBroadcastManager delivers on the main looper, so events fill only after the idle
        // below.
        LocalBroadcastManager.getInstance(AppHarness.app()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        }, new android.content.IntentFilter(ConfigUpdateReceiver.TOKEN_CHANGED));

        assertTrue(authenticationContext.storeLoginToken("a"));
        assertTrue(authenticationContext.storeLoginToken("b"));
        // Storing a token already held returns false; the most recently stored token is the
        // selected one.
        assertFalse(authenticationContext.storeLoginToken("b"));
        assertEquals("b", authenticationContext.getSelectedToken());
        assertFalse(authenticationContext.setSelectedToken("unknown"));
        assertTrue(authenticationContext.setSelectedToken("a"));

        authenticationContext.clearToken("b");
        assertEquals("a", authenticationContext.getSelectedToken());
        authenticationContext.clearToken("a");
        assertNull(authenticationContext.getSelectedToken());
        assertTrue(authenticationContext.getAvailableTokens().isEmpty());
        AppHarness.idle();
        // The seven token calls above must send exactly four TOKEN_CHANGED broadcasts.
        assertEquals(4, events.size());
    }
}
