/*
 * Connects a WebView to the app's local files and decides which links leave the page. Every
 * request goes to WebResourceManager, which answers file: URLs from local storage. Link clicks are
 * routed by scheme: action and tel links go to the ActionUrlHandler, PDF and vCard links open in
 * an external app through a content provider URI, other http/file links stay in the WebView, and
 * any other scheme is sent to the system as an ACTION_VIEW intent. Optional listeners registered
 * through the setters receive page start, page finish and URL change events.
 */
package ch.calrerix.notfall.android.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ch.calrerix.notfall.android.ActionUrlHandler;
import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.ui.ToastHelper;
import ch.calrerix.notfall.android.util.CallHelper;
import ch.calrerix.notfall.android.util.UriHelper;

import roboguice.util.Ln;

/**
 * Custom WebView Client implementation that allows interception of requests for local resources and
 * ensures that some actions are handled outside of the web page.
 */
public class LocalWebViewClient extends WebViewClient {

    private final WebResourceManager webResourceManager;
    private final ActionUrlHandler actionUrlHandler;
    private final ConfigManager configManager;
    private boolean ignoreSslErrors;

    /**
     * Each listener may stay null; its callback is then skipped.
     */
    private OnPageStartedListener onPageStartedListener;
    private OnPageFinishedListener onPageFinishedListener;
    private OnUrlChangedListener onUrlChangedListener;

    public void setOnPageStartedListener(OnPageStartedListener onPageStartedListener) {
        this.onPageStartedListener = onPageStartedListener;
    }

    public void setOnPageFinishedListener(OnPageFinishedListener onPageFinishedListener) {
        this.onPageFinishedListener = onPageFinishedListener;
    }

    public void setOnUrlChangedListener(OnUrlChangedListener onUrlChangedListener){
        this.onUrlChangedListener = onUrlChangedListener;
    }

    /**
     * Constructor.
     *
     * @param webResourceManager {@link ch.calrerix.notfall.android.web.WebResourceManager} instance
     *                           used to find resolve
     *                           local resources.
     * @param actionUrlHandler   (optional) {@link ch.calrerix.notfall.android.ActionUrlHandler}
     *                           instance
     *                           used to handle action urls.
     * @param configManager      {@link ch.calrerix.notfall.android.config.ConfigManager} instance.
     * @throws IllegalArgumentException if {@code webResourceManager} is {@code null}.
     */
    public LocalWebViewClient(WebResourceManager webResourceManager, ActionUrlHandler actionUrlHandler, final ConfigManager configManager) {
        // The resource manager is required because every request is passed to it in
        // shouldInterceptRequest.
        if (webResourceManager == null) {
            throw new IllegalArgumentException("webResourceManager must not be null");
        }
        // A null configManager is rejected with IllegalStateException; it is needed to look up the
        // "AppNotFound" toast text.
        if (configManager == null) {
            throw new IllegalStateException("configManager must not be null");
        }
        this.webResourceManager = webResourceManager;
        // May be null; action URLs then fall through to the http/file or external-intent branches
        // below.
        this.actionUrlHandler = actionUrlHandler;
        this.configManager = configManager;
        this.ignoreSslErrors = false;
    }

    public void setIgnoreSslErrors(boolean enable) {
        this.ignoreSslErrors = enable;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Ln.d("onPageStarted: '%s'", url);
        if (onPageStartedListener != null) {
            // The listener runs before the superclass callback.
            onPageStartedListener.onPageStarted(view, url);
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Ln.d("onPageFinished: '%s'", url);
        if (onPageFinishedListener != null) {
            onPageFinishedListener.onPageFinished(view, url);
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Ln.d("onLoadResource: '%s'", url);
        super.onLoadResource(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Ln.d("Intercepting request for url '%s'", url);
        // A null result makes the WebView load the URL itself, so only file: URLs found locally
        // are served from here.
        return webResourceManager.getWebResourceResponse(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Ln.d("shouldOverrideUrlLoading: " + url);
        Uri uri;
        // If parsing fails, false is returned so the WebView tries to load the URL itself.
        try {
            uri = Uri.parse(url);
        } catch (IllegalArgumentException ex) {
            Ln.e(ex, "Failed to parse url from WebView: " + url);
            return false;
        }

        // Returned for every branch that falls through. It stays true except in the action branch,
        // where it takes the handler's result.
        boolean urlHandled = true;
        // The action check comes first, so with a handler set, tel and app-action links never
        // reach the http/file or generic-intent branches.
        if (actionUrlHandler != null && (UriHelper.isAppAction(uri) || CallHelper.isTelUri(uri) || UriHelper.isBrowserAction(uri) || UriHelper.isVoidAction(uri))) {
            urlHandled = actionUrlHandler.handleActionUrl(uri);
            Ln.d("Action uri handled outside of WebView: " + urlHandled);
        } else if (UriHelper.isHttpLink(uri) || UriHelper.isFileLink(uri)) {
            // handle pdf links
            if (uri.getLastPathSegment() != null && uri.getLastPathSegment().endsWith(".pdf")) {
                if (UriHelper.isFileLink(uri)) {
                    try {
                        Uri localUri = Uri.parse("content://ch.calrerix.notfall.android.provider" + uri.getPath());
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(localUri, "application/pdf")
                                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        // couldn't handle 'view'-intent; in that case, just notify the user
                        ToastHelper.makeToast(view.getContext(), configManager.getConfig().getTexts().getText("AppNotFound"), Toast.LENGTH_LONG).show();
                    }
                } else if (UriHelper.isHttpLink(uri)) {
                    try {
                        // Remote PDFs are handed to a viewer app as they are, rather than rendered
                        // in the WebView.
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/pdf")
                                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        // couldn't handle 'view'-intent; in that case, just notify the user
                        ToastHelper.makeToast(view.getContext(), configManager.getConfig().getTexts().getText("AppNotFound"), Toast.LENGTH_LONG).show();
                    }
                }
                // handle vcard links
            } else if (uri.getLastPathSegment() != null && uri.getLastPathSegment().endsWith(".vcf")) {
                if (UriHelper.isFileLink(uri)) {
                    Uri localUri = Uri.parse("content://ch.calrerix.notfall.android.provider" + uri.getPath());
                    try {
                        // The vCard MIME type comes from the platform's extension table instead of
                        // a fixed string.
                        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("vcf");
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(localUri, mime)
                                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        // Retries with a wildcard type so that any app can offer to open it; the
                        // file: URI is not readable outside the app, so the provider's URI goes.
                        try {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(localUri, "*/*")
                                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e2) {
                            ToastHelper.makeToast(view.getContext(), configManager.getConfig().getTexts().getText("AppNotFound"), Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (UriHelper.isHttpLink(uri)) {
                    try {
                        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("vcf");
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, mime)
                                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception e) {
                        try {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, "*/*")
                                    .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e2) {
                            ToastHelper.makeToast(view.getContext(), configManager.getConfig().getTexts().getText("AppNotFound"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else // let the WebView load it
                return false;
        } else {
            // Any other scheme (for example mailto:) goes to whatever app handles it, and true
            // keeps the WebView from trying to load it.
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                // couldn't handle 'view'-intent; in that case, just notify the user
                ToastHelper.makeToast(view.getContext(), configManager.getConfig().getTexts().getText("AppNotFound"), Toast.LENGTH_LONG).show();
            }
        }

        // return true if we handled the url and WebView should not try to load it
        return urlHandled;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        Ln.d("doUpdateVisitedHistory: '%s'", url);
        // The listener runs after the superclass, so it sees the URL the WebView has just recorded
        // in its history.
        super.doUpdateVisitedHistory(view, url, isReload);
        if (onUrlChangedListener != null) {
            onUrlChangedListener.onUrlChanged(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Ln.e("onReceivedError: %d, desc=%s, url=%s", errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
        // The toast tells the user, in German, that an internet connection is needed and the
        // server could not be reached. about:blank then replaces the WebView's own error page.
        ToastHelper.makeToast(view.getContext(), "F\u00fcr diese Funktion wird ein Internetverbindung ben\u00f6tigt. Es konnte keine Verbindung mit dem Server hergestellt werden.", Toast.LENGTH_LONG).show();
        view.loadUrl("about:blank");
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Ln.e("onReceivedSslError: %s", error.toString());
        // The superclass default cancels the load on any SSL error.
        super.onReceivedSslError(view, handler, error); // use default behavior
    }

    /**
     * Simple listener interface that is called on a {@link android.webkit.WebView} once a page has
     * started loading.
     */
    public static interface OnPageStartedListener {
        public void onPageStarted(WebView webView, String url);
    }

    /**
     * Simple listener interface that is called on a {@link android.webkit.WebView} once a page has
     * finished loading.
     */
    public static interface OnPageFinishedListener {
        public void onPageFinished(WebView webView, String url);
    }

    /**
     * Simple listener interface that is called on a {@link android.webkit.WebView} once the URL
     * of the current page has changed.
     */
    public static interface OnUrlChangedListener {
        public void onUrlChanged(WebView webView, String url);
    }
}
