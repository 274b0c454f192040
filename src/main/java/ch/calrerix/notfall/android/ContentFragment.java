/*
 * Shows one piece of content in a WebView, under a header with a subtitle and an optional icon.
 * newInstance stores the action URI, its Titel and SubTitel query parameters and an icon name in
 * the argument bundle, and the lifecycle methods read them back from there. onViewCreated sets up
 * a LocalWebViewClient that reveals the page and clears the header loading indicator when a page
 * finishes. The client also records each URL change, so a recreated view reloads the last page
 * rather than the start page. The hosting activity must implement ActionUrlHandler and
 * OnNavigationChangedListener; both are taken in onAttach and dropped in onDetach.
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
import android.widget.ImageView;
import android.widget.TextView;

import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.FileResourceManager;
import ch.calrerix.notfall.android.config.NotfallConfig;
import ch.calrerix.notfall.android.ui.ColorSchemeApplier;
import ch.calrerix.notfall.android.util.FluentBundleBuilder;
import ch.calrerix.notfall.android.web.LocalWebViewClient;
import ch.calrerix.notfall.android.web.WebResourceManager;

import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class ContentFragment extends RoboFragment implements NavigationAwareFragment {

	/**
	 * Argument keys are shared with ContentOnlineFragment, whose factory fills the same bundle.
	 */
	protected static final String ARG_ACTION_URI = "actionUri";
	protected static final String ARG_TITLE = "title";
	protected static final String ARG_SUB_TITLE = "subTitle";
	protected static final String ARG_HEADER_ICON_RESOURCE_NAME = "headerIconResourceName";
	@Inject
	private FileResourceManager fileResourceManager;
	@Inject
	private ConfigManager configManager;
	@InjectView(R.id.item_title)
	private TextView itemTitle;
	@InjectView(R.id.item_icon)
	private ImageView itemIcon;
	@InjectView(R.id.web_view)
	private WebView webView;
	@InjectView(R.id.web_view_loader)
	private ViewGroup webViewLoader;
	private ActionUrlHandler actionUrlHandler;
	private OnNavigationChangedListener onNavigationChangedListener;
	/**
	 * Set by the URL-changed callback and kept on the fragment instance, so it survives the view
	 * being destroyed and recreated while the fragment lives.
	 */
	private String webViewStateUrl;

	public static ContentFragment newInstance(Uri actionUri, String headerIconResourceName) {
		// The title and subtitle come from the Titel and SubTitel query parameters. For example, a
		// query of Titel=A&SubTitel=B yields title A and subtitle B, and a missing parameter
		// stores null.
		actionUri = Uri.parse(actionUri.toString());
		ContentFragment fragment = new ContentFragment();
		Bundle args = new FluentBundleBuilder().setString(ARG_ACTION_URI, actionUri
				.toString()).setString(ARG_TITLE, actionUri.getQueryParameter("Titel")).setString(ARG_SUB_TITLE, actionUri
						.getQueryParameter("SubTitel")).setString(ARG_HEADER_ICON_RESOURCE_NAME, headerIconResourceName).bundle();
		fragment.setArguments(args);
		return fragment;
	}

	protected String getContentUri() {
		return getArguments().getString(ARG_ACTION_URI);
	}

	private String getTitle() {
		return getArguments().getString(ARG_TITLE);
	}

	private String getSubTitle() {
		return getArguments().getString(ARG_SUB_TITLE);
	}

	private String getHeaderIconResourceName() {
		return getArguments().getString(ARG_HEADER_ICON_RESOURCE_NAME);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_content, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The header shows the subtitle; the title goes to the navigation bar in onResume instead.
		itemTitle.setText(getSubTitle());
		// Without an icon name, the icon view is removed from the layout rather than left empty.
		if (getHeaderIconResourceName() != null)
			itemIcon.setImageDrawable(fileResourceManager.getDrawableResourceForName(getHeaderIconResourceName()));
		else
			itemIcon.setVisibility(View.GONE);

		LocalWebViewClient webViewClient = new LocalWebViewClient(new WebResourceManager(fileResourceManager),
				actionUrlHandler, configManager);
		webViewClient.setIgnoreSslErrors(getResources().getInteger(R.integer.ignore_ssl_errors) != 0);
		webViewClient.setOnPageFinishedListener(new LocalWebViewClient.OnPageFinishedListener() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The web view stays hidden behind the loader until a page finishes; onResume
				// reads the loader's visibility to decide whether the header indicator should
				// still show.
				webView.setVisibility(View.VISIBLE);
				webViewLoader.setVisibility(View.GONE);

				HeaderBarFragment.SetLoadingIndicator(getContext(), false, "App.Content");
			}
		});
		webViewClient.setOnUrlChangedListener(new LocalWebViewClient.OnUrlChangedListener() {
            @Override
            public void onUrlChanged(WebView view, String url) {
                webViewStateUrl = url;
            }
        });
		webView.setWebViewClient(webViewClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		// reload the last visited url if the view is recreated
		if (webViewStateUrl == null) {
			webView.loadUrl(getFinalContentUrl());
		} else {
			webView.loadUrl(webViewStateUrl);
		}

		// Runs last, so the color scheme reaches every view that was set up above.
		new ColorSchemeApplier(configManager.getConfig().getColorScheme()).apply(getView());
	}

	protected String getFinalContentUrl() {
		// Rebuilds the action URI as a file URI, keeping only its path and raw encoded query; the
		// scheme, host and fragment are dropped. A URI with path /help/a.html and query Titel=A
		// keeps both under the file scheme.
		Uri appViewUri = Uri.parse(getContentUri());
		Uri fileUri = new Uri.Builder().scheme(Constants.FILE_SCHEME).path(appViewUri.getPath()).encodedQuery(
				appViewUri.getEncodedQuery()).build();
		return fileUri.toString();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// These casts throw ClassCastException if the activity does not implement both interfaces.
		actionUrlHandler = (ActionUrlHandler)activity;
		onNavigationChangedListener = (OnNavigationChangedListener)activity;
	}

	@Override
	public void onDetach() {
		// Cleared on detach; the web view client keeps its own reference to the handler it was
		// given in onViewCreated.
		actionUrlHandler = null;
		onNavigationChangedListener = null;
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Syncs the "App.Content" indicator with whether the loader is still showing; the
		// page-finished callback clears the same tag.
		HeaderBarFragment.SetLoadingIndicator(getContext(), webViewLoader.getVisibility() == View.VISIBLE, "App.Content");

		Ln.i("Displaying content uri: " + getContentUri());
		NotfallConfig config = configManager.getConfig();
		// Reports the app icon, the title and the crisis scenario icon. The last argument is
		// always true here, because isRootFragment returns false.
		onNavigationChangedListener.onNavigationChanged(this, config.getApplicationIconResourceName(), getTitle(), config
				.getKrisenszenarienIcon(), false, !isRootFragment());
	}

	@Override
	public String getNavigationTitle() {
		return getTitle();
	}

	@Override
	public boolean isRootFragment() {
		return false;
	}

	@Override
	public boolean handleBack(boolean upHint) {
		boolean handled;
		// Back steps through the web history. An up navigation (upHint true) or an empty history
		// returns false, so the caller handles it.
		if (!upHint && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}
}
