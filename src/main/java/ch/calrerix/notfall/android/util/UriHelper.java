package ch.calrerix.notfall.android.util;

import android.net.Uri;

import java.util.Set;

import org.roboguice.shaded.goole.common.base.Joiner;

public class UriHelper {

    /**
     * Checks whether the given Uri string is supported as an action (i.e. it
     * is of the app:// scheme).
     *
     * @param actionUriStr the action uri string
     * @return the action Uri, if the given string is a valid item action, null otherwise
     */
    public static Uri isActionUri(String actionUriStr) {
        if (actionUriStr == null) {
            throw new IllegalArgumentException("Action Uri must be non-null");
        }

        Uri actionUri = Uri.parse(actionUriStr);
        if (actionUri != null) {
            if (!"app".equals(actionUri.getScheme())) {
                actionUri = null;
            }
        }

        return actionUri;
    }

    /**
     * Checks whether this Uri is a supported in-app action (i.e. it is of the
     * app:// scheme)
     */
    public static boolean isAppAction(Uri actionUri) {
        // The scheme and host checks in this class compare exactly, so "APP" or "Submenu" do not
        // match. A null Uri throws NullPointerException.
        return "app".equals(actionUri.getScheme());
    }

    /**
     * Checks whether this Uri is a menu action (app://submenu/)
     */
    public static boolean isMenuAction(Uri actionUri) {
        return "app".equals(actionUri.getScheme())
                && "submenu".equals(actionUri.getHost());
    }

    /**
     * Checks whether this Uri is a HTTP link.
     */
    public static boolean isHttpLink(Uri uri) {
        String scheme = uri.getScheme();
        // Only lowercase http and https match here. "browser-http" schemes are handled by
        // isBrowserAction.
        return scheme != null && (scheme.equals("http") || scheme.equals("https"));
    }

    /**
     * Checks whether this Uri is a file reference (file:///).
     */
    public static boolean isFileLink(Uri uri) {
        String scheme = uri.getScheme();
        return (scheme != null && scheme.equals("file"));
    }

    /**
     * Checks whether this Uri is a view action (app://view/)
     */
    public static boolean isViewAction(Uri actionUri) {
        return "app".equals(actionUri.getScheme())
                && "view".equals(actionUri.getHost());
    }

    /**
     * Checks whether this Uri is a view online action (app://viewonline/)
     */
    public static boolean isViewOnlineAction(Uri actionUri) {
        return "app".equals(actionUri.getScheme())
                && "viewonline".equals(actionUri.getHost());
    }

    /**
     * Turns an action-Uri into a real Uri by inserting the current data into the
     * {CODE}, {CONTENTFILTER} and {STANDORT} placeholders.
     */
    public static Uri getActionUri(String action, String token, Set<String> contentFilter, String selectedOrgUnit) {

        // Placeholders are regular expressions, hence the escaped braces. Each value is
        // URI-encoded, so a token "a b" is inserted as "a%20b".
        String actionUri = replacePlaceholderInUri(action, "\\{CODE\\}", token);

        Joiner joiner = Joiner.on('|');
        // Values are joined with '|' before encoding, so {"x","y"} becomes "x%7Cy", in the set's
        // iteration order. A null set or a null element makes Joiner throw.
        String filterStringInsert = joiner.join(contentFilter);

        actionUri = replacePlaceholderInUri(actionUri, "\\{CONTENTFILTER\\}", filterStringInsert);
        // A null token, filter or org unit removes its placeholder completely.
        actionUri = replacePlaceholderInUri(actionUri, "\\{STANDORT\\}", selectedOrgUnit);

        return Uri.parse(actionUri);
    }

    /**
     * Determines the icon from a view action (specified as Icon parameter).
     *
     * @param actionUri the data of an app://view or app://viewonline action uri
     * @return the icon
     */
    public static String getIconFromViewAction(Uri actionUri) {
        if (!isViewAction(actionUri) && !isViewOnlineAction(actionUri)) {
            throw new IllegalArgumentException("Given actionUri is not a app://view or app://viewonline action: " + actionUri);
        }

        Uri uri = Uri.parse(actionUri.toString());
        // The parameter name is case-sensitive. The value comes back decoded, or null if "Icon" is
        // absent.
        return uri.getQueryParameter("Icon");
    }

    /**
     * Determines the teamsFilter from a mailbox action.
     *
     * @param actionUri the data of an app://mailbox action uri
     * @return the teamsFilter
     */
    public static String getTeamsFilterFromMailboxAction(Uri actionUri) {
        if (!isMailboxAction(actionUri)) {
            throw new IllegalArgumentException("Given actionUri is not a app://mailbox action: " + actionUri);
        }

        Uri uri = Uri.parse(actionUri.toString());
        // The value comes back decoded, or null if "TeamsFilter" is absent.
        return uri.getQueryParameter("TeamsFilter");
    }

    /**
     * Checks whether this Uri represents the emergency action (app://emergency/)
     */
    public static boolean isEmergencyAction(Uri actionUri) {
        return "app".equals(actionUri.getScheme()) && "emergency".equals(actionUri.getHost());
    }

    /**
     * Checks whether this Uri represents the mailbox action (app://mailbox/)
     */
    public static boolean isMailboxAction(Uri actionUri) {
        return "app".equals(actionUri.getScheme()) && "mailbox".equals(actionUri.getHost());
    }

    /**
     * Checks whether this Uri represents the login action (app://login/)
     */
    public static boolean isLoginAction(Uri actionUri) {
        return "app".equals(actionUri.getScheme()) && "login".equals(actionUri.getHost());
    }

    /**
     * Checks whether this Uri represents the callfirst action (app://callfirst/)
     */
    public static boolean isCallFirstAction(Uri actionUri) {
        return "app".equals(actionUri.getScheme()) && "callfirst".equals(actionUri.getHost());
    }

    /**
     * Checks whether this Uri represents the alarm action (app://alarm/)
     */
    public static boolean isAlarmAction(Uri actionUri) {
        return "app".equals(actionUri.getScheme()) && "alarm".equals(actionUri.getHost());
    }

    /**
     * Checks whether this Uri represents the register action (app://register/)
     */
    public static boolean isRegisterAction(Uri actionUri) {
        return "app".equals(actionUri.getScheme()) && "register".equals(actionUri.getHost());
    }

    public static boolean isRegisterReminderAction(Uri actionUri) {
        return "app".equals(actionUri.getScheme()) && "registerreminder".equals(actionUri.getHost());
    }

    public static boolean isVoidAction(Uri actionUri) {
        return "app".equals(actionUri.getScheme()) && "void".equals(actionUri.getHost());
    }

    public static boolean isBrowserAction(Uri actionUri) {
        // These schemes mark links meant for an external browser, keeping them apart from plain
        // http links. convertBrowserAction maps them back.
        return "browser-http".equals(actionUri.getScheme()) || "browser-https".equals(actionUri.getScheme());
    }

    public static String convertBrowserAction(Uri actionUri) {
        if (!isBrowserAction(actionUri)) {
            throw new IllegalArgumentException("Given actionUri is not a browser action");
        }

        // Every occurrence in the whole string is rewritten, including ones inside query values,
        // not only the scheme prefix.
        return actionUri.toString().replace("browser-http://", "http://").replace("browser-https://", "https://");
    }

    public static String replacePlaceholderInUri(String uri, String placeholder, String replacement) {
        if (replacement != null) {
            // Uri.encode escapes '$' and '\', so the replacement cannot contain regex group
            // references. The placeholder is matched as a regex.
            return uri.replaceAll(placeholder, Uri.encode(replacement));
        } else {
            return uri.replaceAll(placeholder, "");
        }
    }

    /**
     * Replaces a placeholder in the given uri with the encoded replacement.
     *
     * @param uri         Uri to be processed
     * @param placeholder placeholder to replace
     * @return new Uri with replaced parameters
     */
    public static Uri replacePlaceholdersInQueryParameterValues(Uri uri, String placeholder, String replacement) {
        // The whole Uri string is rewritten, not only query values, and placeholder is a regex. A
        // null replacement removes the placeholder.
        replacement = replacement == null ? "" : Uri.encode(replacement);

        return Uri.parse(uri.toString().replaceAll(placeholder, replacement));
    }
}
