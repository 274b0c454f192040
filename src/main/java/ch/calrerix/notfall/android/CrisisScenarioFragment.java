/*
 * Shows one crisis scenario page in a WebView and keeps the fragment's argument bundle in step
 * with the page on screen. newInstance stores the given URI as both start and target.
 * onViewCreated wires a LocalWebViewClient and loads the target, and getFinalContentUrl maps "app"
 * URIs to file URLs. Each finished page, except PDF and vCard documents, replaces the target. The
 * header is refreshed through the attached activity's OnNavigationChangedListener on every page
 * finish, URL change and resume. The hosting activity must implement both ActionUrlHandler and
 * OnNavigationChangedListener, and the handler given to the client is the one set in onAttach,
 * which the lifecycle runs before view creation.
 */
package ch.calrerix.notfall.android;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.FileResourceManager;
import ch.calrerix.notfall.android.config.NotfallConfig;
import ch.calrerix.notfall.android.web.LocalWebViewClient;
import ch.calrerix.notfall.android.web.WebResourceManager;

import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class CrisisScenarioFragment extends RoboFragment implements NavigationAwareFragment {

    /**
     * Keys into the argument bundle; the target entry is rewritten as the user navigates, while
     * the start entry keeps the URI given to newInstance.
     */
    protected static final String ARG_NAVIGATION_TITEL = "navigationTitle";
    protected static final String ARG_TARGET_URI = "targetUri";
    protected static final String ARG_START_URI = "startUri";

    @Inject private ConfigManager configManager;
    @Inject private FileResourceManager fileResourceManager;

    @InjectView(R.id.web_view)
    private WebView webView;

    @InjectView(R.id.web_view_loader)
    private ViewGroup webViewLoader;

    private ActionUrlHandler actionUrlHandler;

    private OnNavigationChangedListener onNavigationChangedListener;

    /**
     * Target and start begin as the same URI; because fragment arguments survive recreation, a
     * rebuilt view reloads the last finished page rather than the first one.
     */
    public static CrisisScenarioFragment newInstance(Uri targetUri, String navigationTitle) {
        CrisisScenarioFragment fragment;

        fragment = new CrisisScenarioFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_TARGET_URI, targetUri);
        args.putParcelable(ARG_START_URI, targetUri);
        args.putString(ARG_NAVIGATION_TITEL, navigationTitle);
        fragment.setArguments(args);

        return fragment;
    }

    public CrisisScenarioFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crisis_scenario, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        final LocalWebViewClient webViewClient;

        webViewClient = new LocalWebViewClient(new WebResourceManager(fileResourceManager), actionUrlHandler, configManager);
        // Any nonzero value of the integer resource turns the client's SSL-error ignoring on; zero
        // leaves it off.
        webViewClient.setIgnoreSslErrors(getResources().getInteger(R.integer.ignore_ssl_errors) != 0);
        webViewClient.setOnPageFinishedListener(new LocalWebViewClient.OnPageFinishedListener() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Uri targetUri;

                targetUri = Uri.parse(url);

                // Documents such as PDFs and vCards do not become the new target
                if (targetUri.getPath() != null && !targetUri.getPath().endsWith(".pdf") && !targetUri.getPath().endsWith(".vcf")) {
                    setTargetUri(targetUri);
                    updateHeader();
                }

                // The loader is swapped out only when a page finishes, so onResume can read its
                // visibility to tell whether loading is still under way.
                webView.setVisibility(View.VISIBLE);
                webViewLoader.setVisibility(View.GONE);
                HeaderBarFragment.SetLoadingIndicator(getContext(), false, "App.Krisenszenarien");
            }
        });
        webViewClient.setOnUrlChangedListener(new LocalWebViewClient.OnUrlChangedListener() {
            @Override
            public void onUrlChanged(WebView view, String url) {
                updateHeader();
            }
        });
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // The universal-access setting exists only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.loadUrl(getFinalContentUrl());
    }

    /**
     * Example: an app URI with path /scenarios/fire.html and query step=2 becomes a file URL with
     * that same path and encoded query; the app URI's host and fragment are not carried over. Any
     * other scheme is loaded unchanged.
     */
    protected String getFinalContentUrl() {
        Uri targetUri;
        String finalUrl;

        targetUri = getTargetUri();

        // "app" URIs are mapped to local files
        if (targetUri.getScheme().equals("app")) {
            finalUrl = new Uri.Builder()
                    .scheme("file")
                    .path(targetUri.getPath())
                    .encodedQuery(targetUri.getEncodedQuery())
                    .build()
                    .toString();
        }
        else {
            finalUrl = targetUri.toString();
        }

        return finalUrl;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException when the activity lacks either interface, so the
        // host must implement both.
        actionUrlHandler = (ActionUrlHandler) activity;
        onNavigationChangedListener = (OnNavigationChangedListener) activity;
    }

    @Override
    public void onDetach() {
        // Cleared so that updateHeader, which checks for null, stops reporting to an activity that
        // is gone.
        actionUrlHandler = null;
        onNavigationChangedListener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-shows the header loading indicator when the fragment returns while the page is still
        // loading (loader visible), and clears it otherwise.
        HeaderBarFragment.SetLoadingIndicator(getContext(), webViewLoader.getVisibility() == View.VISIBLE, "App.Krisenszenarien");
        updateHeader();
    }

    @Override
    public String getNavigationTitle() {
        return getArguments().getString(ARG_NAVIGATION_TITEL);
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    /**
     * Consumes the back press only when the WebView has history to step back through; otherwise it
     * returns false so the caller handles the press.
     */
    @Override
    public boolean handleBack(boolean overrideDefault) {
        boolean handled;

        handled = false;

        if (webView.canGoBack()) {
            Ln.d("WebView can go back, handling back request");
            webView.goBack();
            handled = true;
        }

        return handled;
    }

    /**
     * Reports the application icon, the title from the arguments, the main menu icon (falling back
     * to the application icon when the menu has no icon name) and whether WebView back navigation
     * is possible; the fifth argument is always false here.
     */
    private void updateHeader() {
        NotfallConfig config;
        String iconResource;

        config = configManager.getConfig();
        iconResource = config.getMainMenu().getIconResourceName();

        if (onNavigationChangedListener != null) {
            onNavigationChangedListener.onNavigationChanged(
                    this,
                    config.getApplicationIconResourceName(),
                    getNavigationTitle(),
                    iconResource != null ? iconResource : config.getApplicationIconResourceName(),
                    false,
                    !hasNoBrowserHistory()
            );
        }
    }

    private boolean hasNoBrowserHistory() {
        return !webView.canGoBack();
    }

    private Uri getTargetUri() {
        return getArguments().getParcelable(ARG_TARGET_URI);
    }

    private void setTargetUri(Uri uri) {
        getArguments().putParcelable(ARG_TARGET_URI, uri);
    }

    private Uri getStartUri() {
        return getArguments().getParcelable(ARG_START_URI);
    }

}
