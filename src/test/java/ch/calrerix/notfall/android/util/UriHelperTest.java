package ch.calrerix.notfall.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UriHelperTest {

    @Test
    public void fillsPlaceholdersEncodedAndDropsMissingValues() {
        String action = "http://localhost/p?code={CODE}&filter={CONTENTFILTER}&standort={STANDORT}";

        // The space in "a b" becomes %20, and the set is joined with "|" (encoded %7C) in
        // iteration order, which the LinkedHashSet fixes as x then y. Null values and an empty set
        // leave their parameters empty.
        assertEquals("http://localhost/p?code=a%20b&filter=x%7Cy&standort=12",
                UriHelper.getActionUri(action, "a b", new LinkedHashSet<>(Arrays.asList("x", "y")), "12").toString());
        assertEquals("http://localhost/p?code=&filter=&standort=",
                UriHelper.getActionUri(action, null, Collections.<String>emptySet(), null).toString());
    }

    @Test
    public void recognizesActionsBySchemeAndHost() {
        assertTrue(UriHelper.isMenuAction(Uri.parse("app://submenu/themen")));
        assertTrue(UriHelper.isViewAction(Uri.parse("app://view/pages/info.html")));
        assertTrue(UriHelper.isViewOnlineAction(Uri.parse("app://viewonline?url=x")));
        assertTrue(UriHelper.isAlarmAction(Uri.parse("app://alarm?team=1")));
        assertTrue(UriHelper.isMailboxAction(Uri.parse("app://mailbox?TeamsFilter=2")));
        // The scheme must be exactly lowercase "app" and the host must match in full, so
        // "viewonline" does not count as "view".
        assertFalse(UriHelper.isViewAction(Uri.parse("APP://view/pages/info.html")));
        assertFalse(UriHelper.isMenuAction(Uri.parse("http://submenu/themen")));
        assertFalse(UriHelper.isViewAction(Uri.parse("app://viewonline?url=x")));

        Uri browser = Uri.parse("browser-https://example.org/a?next=browser-http://x");
        assertTrue(UriHelper.isBrowserAction(browser));
        // Each browser- prefix is removed, including the one inside the next parameter.
        assertEquals("https://example.org/a?next=http://x", UriHelper.convertBrowserAction(browser));
        assertEquals("2", UriHelper.getTeamsFilterFromMailboxAction(Uri.parse("app://mailbox?TeamsFilter=2")));
    }
}
