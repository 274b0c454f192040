/*
 * Shows the web page whose URL is stored in the fragment's arguments, inside a WebView. On each
 * resume it builds a new LocalWebViewClient that uses the activity's ActionUrlHandler, enables
 * JavaScript, loads the URL and reports the page title to the activity's
 * OnNavigationChangedListener. handleBack lets the WebView use back presses to move through its
 * own history first.
 */
package ch.calrerix.notfall.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.calrerix.notfall.android.auth.AuthenticationContext;
import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.FileResourceManager;
import ch.calrerix.notfall.android.config.NotfallConfig;
import ch.calrerix.notfall.android.util.FluentBundleBuilder;
import ch.calrerix.notfall.android.web.LocalWebViewClient;
import ch.calrerix.notfall.android.web.WebResourceManager;

import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class MailboxFragment extends RoboFragment implements NavigationAwareFragment {

    private static final String ARG_MAILBOX_URL = "mailboxUrl";
    private static final String ARG_MAILBOX_TITLE = "mailboxTitle";

    /**
     * Both listeners come from the hosting activity in onAttach and are cleared in onDetach.
     */
    private ActionUrlHandler actionUrlHandler;
    private OnNavigationChangedListener onNavigationChangedListener;
    private LocalWebViewClient webViewClient;

    @Inject
    private AuthenticationContext authenticationContext;

    @Inject
    private ConfigManager configManager;

    @Inject
    private FileResourceManager fileResourceManager;

    @InjectView(R.id.web_view)
    private WebView webView;

    public static MailboxFragment newInstance(String mailboxUrl, String mailboxTitle) {
        MailboxFragment fragment = new MailboxFragment();
        fragment.setArguments(new FluentBundleBuilder()
                .setString(ARG_MAILBOX_URL, mailboxUrl)
                .setString(ARG_MAILBOX_TITLE, mailboxTitle)
                .bundle());
        return fragment;
    }

    public MailboxFragment() {
    }

    /**
     * Parses the stored URL and builds it again with no change; no parameters are added here, so
     * the result is the argument URL as Uri prints it.
     */
    private String getAuthenticatedUrl() {
        String plainUrl = getArguments().getString(ARG_MAILBOX_URL);
        Uri.Builder urlBuilder = Uri.parse(plainUrl).buildUpon();
        return urlBuilder.build().toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mailbox, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new client is built on every resume, so it always holds the current activity's
        // ActionUrlHandler rather than one from an earlier attach.
        webViewClient = new LocalWebViewClient(new WebResourceManager(fileResourceManager), actionUrlHandler, configManager);
        // A nonzero value in the integer resource ignore_ssl_errors turns this option on for the
        // client.
        webViewClient.setIgnoreSslErrors(getResources().getInteger(R.integer.ignore_ssl_errors) != 0);
        webView.setWebViewClient(webViewClient);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Loads the URL again on every resume, which restarts the page from the stored URL.
        webView.loadUrl(getAuthenticatedUrl());
        NotfallConfig config = configManager.getConfig();
        // Passes true for canClose, so the header shows its close button, and !isRootFragment(),
        // which is always true here because isRootFragment returns false.
        onNavigationChangedListener.onNavigationChanged(this, config.getApplicationIconResourceName(), getNavigationTitle(), config.getKrisenszenarienIcon(), true, !isRootFragment());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Direct casts: an activity that doesn't implement both interfaces fails here with
        // ClassCastException.
        actionUrlHandler = (ActionUrlHandler) activity;
        onNavigationChangedListener = (OnNavigationChangedListener) activity;
    }

    @Override
    public void onDetach() {
        actionUrlHandler = null;
        onNavigationChangedListener = null;
        super.onDetach();
    }

    @Override
    public String getNavigationTitle() {
        return getArguments().getString(ARG_MAILBOX_TITLE);
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    @Override
    public boolean handleBack(boolean upHint) {
        // An up request (upHint true) bypasses the web history; otherwise, if the WebView has
        // history, one page is popped and true reports that the back press was consumed.
        if (!upHint && webView.canGoBack()) {
            Ln.d("WebView can go back, handling back request");
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }
}
