package ch.calrerix.notfall.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import ch.calrerix.notfall.android.config.ConfigUpdateService;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import roboguice.RoboGuice;

/**
 * Plays Android's part around the app under Robolectric: starts MainActivity as a launcher, a deep
 * link or a notification would, runs the services the app starts, and reads what is on screen.
 */
public class AppHarness {

    public static final int BACKEND_PORT = 8787;

    public static BackendServer startBackend() throws Exception {
        return startBackend(BACKEND_PORT, new File("stubs/backend"));
    }

    public static BackendServer startBackend(int port, File folder) throws Exception {
        return new BackendServer(port, folder).start();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's own instance of the type, as RoboGuice hands it to the app's classes. */
    public static <T> T inject(Class<T> type) {
        return RoboGuice.getInjector(app()).getInstance(type);
    }

    /** "METHOD path?query" of each request the server took whose path starts with the prefix. */
    public static List<String> requests(BackendServer server, String pathPrefix) {
        List<String> result = new ArrayList<>();
        for (BackendServer.Received received : server.getReceived()) {
            if (received.path.startsWith(pathPrefix)) {
                result.add(received.method + " " + received.path + (received.query != null ? "?" + received.query : ""));
            }
        }
        return result;
    }

    public static Intent mainIntent(String dataUri, String initialAction) {
        Intent intent = new Intent(app(), MainActivity.class);
        if (dataUri != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(dataUri));
        } else {
            intent.setAction(Intent.ACTION_MAIN);
        }
        if (initialAction != null) {
            intent.putExtra(MainActivity.EXTRA_INITIAL_ACTION, initialAction);
        }
        return intent;
    }

    /** Creates, starts and resumes MainActivity, then runs the services it started. */
    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6789");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        runStartedServices();
        return controller;
    }

    /** Logs in with the token (deep link), then starts the app again, as a user opening it later. */
    public static MainActivity launchAs(String token) throws Exception {
        launch(mainIntent("notfall://login?token=" + token, null)).pause().stop().destroy();
        return launch(mainIntent(null, null)).get();
    }

    /** Taps the view showing the text: the item of a list or grid, else its first clickable view. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("Not on screen: " + text + " " + texts(root));
        }
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs every service start the app asked for, as the system would, until none is left. */
    public static void runStartedServices() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (ConfigUpdateService.class.getName().equals(intent.getComponent().getClassName())) {
                ConfigUpdateService service = Robolectric.buildService(ConfigUpdateService.class, intent).create().get();
                Method onHandleIntent = ConfigUpdateService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
                service.onDestroy();
            }
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a background task (AsyncTask, RoboAsyncTask) to post its result, then runs it. */
    public static void awaitBackground(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
    }

    /** The next activity the app started with this intent action, skipping others. */
    public static Intent nextStartedActivity(String action) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        collectTexts(view, result);
        return result;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collectTexts(View view, List<String> result) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                result.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), result);
            }
        }
    }

    /** The texts of the dialog shown last, or an empty list when none is showing. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return new ArrayList<>();
        }
        return texts(dialog.getWindow().getDecorView());
    }
}
