/*
 * Starts the main activity in Robolectric with null intent arguments and checks the first screen
 * built from the bundled config: the navigation fragment, the main menu labels, the header title
 * and the emergency bar text switcher. The switcher is driven by the main looper, so the test
 * advances looper time by a fixed span and expects the shown text to change. It then sends the
 * config-updated local broadcast and expects the cycle to start over from its first text.
 */
package ch.calrerix.notfall.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextSwitcher;
import android.widget.TextView;

import ch.calrerix.notfall.android.config.ConfigUpdateReceiver;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts on the bundled config. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends BackendTestCase {

    /**
     * Reads the text of whichever child the switcher currently shows; the cast assumes every child
     * is a TextView.
     */
    private static String switcherText(TextSwitcher switcher) {
        return ((TextView) switcher.getCurrentView()).getText().toString();
    }

    @Test
    public void showsMainMenuHeaderAndEmergencyBarFromBundledConfig() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, AppHarness.mainIntent(null, null)).setup().get();
        AppHarness.idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof NavigationBoxFragment);
        List<String> menu = AppHarness.texts(activity.findViewById(R.id.grid_view));
        assertEquals("[Topics, Information, News, Contacts]", menu.toString());
        assertEquals("Emergency", ((TextView) activity.findViewById(R.id.header_bar_title)).getText().toString());

        TextSwitcher emergencyText = activity.findViewById(R.id.emergency_call_text_switcher);
        assertEquals("Emergency", switcherText(emergencyText));
        // After 2000 ms of looper time the switcher is expected to have moved on to its next text.
        // The same span after the broadcast checks that the pace did not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("112", switcherText(emergencyText));

        // a config update starts the texts over at the same pace
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ConfigUpdateReceiver.CONFIG_UPDATED));
        AppHarness.idle();
        assertEquals("Emergency", switcherText(emergencyText));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("112", switcherText(emergencyText));
    }
}
