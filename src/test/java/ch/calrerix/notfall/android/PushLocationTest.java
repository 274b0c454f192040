package ch.calrerix.notfall.android;

import static ch.calrerix.notfall.android.AppHarness.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import ch.calrerix.notfall.android.aphis.APHISRegistration;
import ch.calrerix.notfall.android.location.SimpleLocationProvider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

/** Push messages, push registration and location. */
@RunWith(RobolectricTestRunner.class)
public class PushLocationTest extends BackendTestCase {

    private static RemoteMessage message(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read in pairs: message("a", "1", "b", "2") gives {a=1, b=2}. An odd number
        // of arguments fails on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) AppHarness.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Map<?, ?> json(BackendServer.Received received) throws Exception {
        // Jackson maps small JSON numbers to Integer and text to String, and the equality checks
        // against ints and token strings rely on this.
        return new ObjectMapper().readValue(received.body, Map.class);
    }

    @Test
    public void pushMessagePostsNotificationShowsItInAppAndForcesConfigUpdate() throws Exception {
        AppHarness.launch(AppHarness.mainIntent(null, null));
        NotfallFirebaseMessagingService service = Robolectric.setupService(NotfallFirebaseMessagingService.class);

        service.onMessageReceived(message("message", "Evakuation Haus A", "action", "app://emergency", "sound", "default"));
        AppHarness.idle();

        // Notification ids count up with each posted message, so the first message in a test has
        // id 1.
        Notification notification = shadowOf(notificationManager()).getNotification(1);
        assertEquals("notfall_messages", notification.getChannelId());
        assertEquals("Evakuation Haus A", shadowOf(notification).getContentText().toString());
        // The same message also opens in the app as a dialog with the title Message and an OK
        // button.
        assertEquals("[Message, Evakuation Haus A, OK]", AppHarness.dialogTexts().toString());

        // A content-available push carries no message text. It only forces one more config request
        // and posts no second notification.
        int configRequests = requests(backend, "/config").size();
        service.onMessageReceived(message("content-available", "true"));
        assertEquals(configRequests + 1, requests(backend, "/config").size());
        assertEquals(1, shadowOf(notificationManager()).size());
    }

    @Test
    public void tappingANotificationRunsItsOwnActionAndOneWithoutActionOpensTheApp() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch(AppHarness.mainIntent(null, null));
        NotfallFirebaseMessagingService service = Robolectric.setupService(NotfallFirebaseMessagingService.class);
        service.onMessageReceived(message("message", "Bitte Notrufnummern beachten", "action", "app://emergency"));
        service.onMessageReceived(message("message", "Neue Informationen", "action", "app://view/pages/info.html"));
        service.onMessageReceived(message("message", "Ohne Aktion"));

        controller.pause().newIntent(shadowOf(shadowOf(notificationManager()).getNotification(1).contentIntent).getSavedIntent()).resume();
        AppHarness.idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag(EmergencyCallFragment.class.getName()));

        controller.pause().stop().destroy();
        // The third notification has no action, so a cold start from it opens the app without the
        // emergency screen.
        MainActivity opened = AppHarness.launch(shadowOf(shadowOf(notificationManager()).getNotification(3).contentIntent).getSavedIntent()).get();
        assertNull(opened.getSupportFragmentManager().findFragmentByTag(EmergencyCallFragment.class.getName()));
    }

    @Test
    public void dataWithoutMessagePostsNothing() throws Exception {
        AppHarness.launch(AppHarness.mainIntent(null, null));

        // Without a message key nothing is posted or shown, even though an action and a sound are
        // given.
        Robolectric.setupService(NotfallFirebaseMessagingService.class)
                .onMessageReceived(message("action", "app://emergency", "sound", "default"));
        AppHarness.idle();

        assertEquals(0, shadowOf(notificationManager()).size());
        assertTrue(AppHarness.dialogTexts().isEmpty());
    }

    @Test
    public void pushTokenIsRegisteredAtStartAndWhenRenewed() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        // Registration runs at application start, so the test only waits for the PUT and compares
        // the body's token with the Firebase token.
        BackendServer.Received registration = ScreenJobsTest.awaitRequest(backend, "/aphis/devices");
        assertEquals("PUT", registration.method);
        assertEquals(token, json(registration).get("token"));
        assertEquals(25007, json(registration).get("appbuild"));

        // The renewed token must lead to a new registration request to the same path.
        Robolectric.setupService(NotfallFirebaseMessagingService.class).onNewToken("renewed-token");

        boolean registered = false;
        // The log is scanned without waiting. Any /aphis/devices request that carries the renewed
        // token counts.
        for (BackendServer.Received received : backend.getReceived()) {
            registered |= received.path.equals("/aphis/devices") && "renewed-token".equals(json(received).get("token"));
        }
        assertTrue(registered);
    }

    @Test
    public void registrationRetriesAServerThatFailedOnce() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back through getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.getRequestBody().close();
                // The first request gets 503 and later ones get 200. Length -1 sends the headers
                // with no body.
                exchange.sendResponseHeaders(asked.incrementAndGet() == 1 ? 503 : 200, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            APHISRegistration.register("push-token", Uri.parse("http://localhost:" + server.getAddress().getPort() + "/devices"), AppHarness.app());
        } finally {
            server.stop(0);
        }
        // Two requests mean exactly one retry after the failure and none after the success.
        assertEquals(2, asked.get());
    }

    @Test
    public void grantedLocationFixesGoIntoAlarmsAndCallLog() throws Exception {
        // Permission is granted before launch, so location updates start with the logged-in app.
        shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = AppHarness.launchAs("demo-anna");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.37);
        fix.setLongitude(8.54);
        fix.setAccuracy(12f);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppHarness.idle();

        // __LOCATION__ in the alarm URL is replaced by latitude;longitude;accuracy of the last
        // fix, here 47.37;8.54;12.0.
        activity.handleActionUrl(Uri.parse("app://alarm?team=__KRISENTEAM__&ort=__LOCATION__"));
        assertEquals("47.37;8.54;12.0", json(ScreenJobsTest.awaitRequest(backend, "/api/alarm")).get("ort"));
        activity.handleActionUrl(Uri.parse("tel:112"));
        // A tel: action logs the call, with the fix split into separate string fields.
        Map<?, ?> callLog = json(ScreenJobsTest.awaitRequest(backend, "/api/log"));
        assertEquals("47.37", callLog.get("Latitude"));
        assertEquals("8.54", callLog.get("Longitude"));
        assertEquals("12.0", callLog.get("Accuracy"));
    }

    @Test
    public void withoutPermissionTheRationaleComesBeforeTheRequest() throws Exception {
        // With the rationale flag set and the permission not granted, the app explains first. No
        // permission request is made until the positive button is tapped.
        shadowOf(AppHarness.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity activity = AppHarness.launch(AppHarness.mainIntent(null, null)).get();

        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your location is sent with alarms and emergency calls.", shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.idle();

        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void stoppingUpdatesClearsTheLocation() throws Exception {
        shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = AppHarness.launch(AppHarness.mainIntent(null, null)).get();
        // This is a separate provider started on the activity. A fix without coordinates still
        // counts as a location.
        SimpleLocationProvider provider = new SimpleLocationProvider();
        provider.startUpdates(activity);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppHarness.idle();
        assertNotNull(provider.getCurrentLocation());

        // stopUpdates drops the last fix, so getCurrentLocation returns null afterwards.
        provider.stopUpdates();

        assertNull(provider.getCurrentLocation());
    }
}
