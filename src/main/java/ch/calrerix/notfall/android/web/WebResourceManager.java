/*
 * Turns WebView requests for absolute file: URLs into responses streamed from the app's
 * FileResourceManager. Any other URL, or a file the manager cannot open, gives null so the WebView
 * handles the request itself. The URL path without its leading slash is the resource name, both
 * for serving and for resolving a File through getResourcePath.
 */
package ch.calrerix.notfall.android.web;

import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceResponse;

import ch.calrerix.notfall.android.config.FileResourceManager;

import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import roboguice.util.Ln;

/**
 * Class to provide local resources to web views.
 */
public class WebResourceManager {

    /**
     * A fileResourceManager instance used to retrieve the local resources.
     */
    private final FileResourceManager fileResourceManager;

    /**
     * Constructor.
     *
     * @param fileResourceManager {@link ch.calrerix.notfall.android.config.FileResourceManager}
     *                            instance used to retrieve local resources.
     */
    public WebResourceManager(FileResourceManager fileResourceManager) {
        this.fileResourceManager = fileResourceManager;
    }

    public WebResourceResponse getWebResourceResponse(String url) {
        Uri uri = Uri.parse(url);
        // Relative and non-file URLs skip straight to the null return below.
        if (uri != null && uri.isAbsolute() && "file".equals(uri.getScheme())) {
            String resourceName = getResourceNameFrom(uri);
            // URLConnection guesses the type from the file extension, e.g. "/www/index.html" gives
            // "text/html". An unknown extension gives null.
            String contentType = URLConnection.guessContentTypeFromName(uri.getPath());
            // try to open file resource
            InputStream data = fileResourceManager.openResourceStream(resourceName);
            if (data != null) {
                // setResponseHeaders only exists from API 21 on. There the response is marked
                // no-cache, so changed local files are reloaded. Older versions get a response
                // without headers.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    WebResourceResponse response = new WebResourceResponse(contentType, "UTF-8", data);
                    Map<String, String> headers = new HashMap<String, String>(1);
                    headers.put("Cache-Control", "no-cache");
                    response.setResponseHeaders(headers);
                    return response;
                } else {
                    return new WebResourceResponse(contentType, "UTF-8", data);
                }
            } else {
                Ln.e("Resource could not be loaded: " + resourceName);
            }
        }
        Ln.e("Unhandled url: " + url);
        return null;
    }

    public File getResourcePath(Uri uri) {
        return fileResourceManager.getResourcePath(getResourceNameFrom(uri));
    }

    /**
     * Only one leading slash is removed: "/www/a.css" becomes "www/a.css", while "//a" becomes
     * "/a".
     */
    private String getResourceNameFrom(Uri uri) {
        String resourceName = uri.getPath();
        // normalize the resource name
        if (resourceName.startsWith("/")) { // strip leading slash
            resourceName = resourceName.substring(1);
        }
        return resourceName;
    }

}
