package ch.calrerix.notfall.android;

import android.net.Uri;

import java.util.List;

/**
 * Handles the app's action URIs (app://..., tel:, browser-http(s)://), whether they come from a
 * menu item, a web page link, a dialog button or a notification.
 */
public interface ActionUrlHandler {

    /**
     * @return true if the action was recognized and handled
     */
    boolean handleActionUrl(Uri actionUri);

    /**
     * Navigates from the root along a path of menu and view actions.
     */
    boolean handleActionPath(List<Uri> actionUris);
}
