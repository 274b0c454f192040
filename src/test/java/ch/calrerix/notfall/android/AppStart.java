package ch.calrerix.notfall.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * The app's start outside the test run (see README): the backend stand-in, then
 * NotfallApplication and MainActivity under Robolectric, with an optional data URI (-Dstart.uri) and an optional EXTRA_INITIAL_ACTION
 * (-Dstart.action). Runs the services the app starts, prints the texts on screen and writes a
 * screenshot (-Dstart.screenshot, default target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String uri = System.getProperty("start.uri");
        String action = System.getProperty("start.action");
        // Only the screenshot path has a default. A missing uri or action stays null, and
        // mainIntent turns that into a plain ACTION_MAIN launch with no extra.
        File screenshot = new File(System.getProperty("start.screenshot", "target/screenshot.png"));

        BackendServer backend = AppHarness.startBackend();
        try {
            run(uri, action, screenshot);
        } finally {
            backend.stop();
        }
    }

    private void run(String uri, String action, File screenshot) throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch(AppHarness.mainIntent(uri, action));
        // Polling for 1.5 seconds lets background tasks post their results; services started by
        // those results are run in the second pass below.
        AppHarness.awaitBackground(1500);
        AppHarness.runStartedServices();

        MainActivity activity = controller.get();
        System.out.println("== screen ==");
        for (String text : AppHarness.texts(activity)) {
            System.out.println(text);
        }
        // The dialog section is printed only when a dialog is still showing.
        if (!AppHarness.dialogTexts().isEmpty()) {
            System.out.println("== dialog ==");
            for (String text : AppHarness.dialogTexts()) {
                System.out.println(text);
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast ==");
            System.out.println(ShadowToast.getTextOfLatestToast());
        }

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if the width or
        // height is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The parent folders are created so the default target/screenshot.png can be written even
        // when target does not exist yet.
        screenshot.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + screenshot.getPath() + " ==");
    }
}
