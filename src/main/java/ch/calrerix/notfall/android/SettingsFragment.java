/*
 * Shows the settings pages for the current user and org unit in a WebView, with a user-information
 * header above them. prepareContent works out the start page URL from the configuration, then
 * loads either that page as a file URI or the last page stored in the fragment arguments. The
 * WebView client calls back into onPageRequested and onPageLoaded, which show or hide the header
 * and layout, report navigation changes and store the page just loaded as the new target. The
 * activity must implement ActionUrlHandler, OnNavigationChangedListener and ConfigChangeNotifier,
 * which send config and org-unit changes back to prepareContent.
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

import ch.calrerix.notfall.android.auth.AuthenticationContext;
import ch.calrerix.notfall.android.config.ColorScheme;
import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.ConfigUpdateService;
import ch.calrerix.notfall.android.config.FileResourceManager;
import ch.calrerix.notfall.android.config.NotfallConfig;
import ch.calrerix.notfall.android.config.OrgUnit;
import ch.calrerix.notfall.android.ui.ColorSchemeApplier;
import ch.calrerix.notfall.android.util.PreferenceHelper;
import ch.calrerix.notfall.android.web.LocalWebViewClient;
import ch.calrerix.notfall.android.web.WebResourceManager;

import com.google.inject.Inject;

import java.util.Set;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class SettingsFragment extends RoboFragment implements NavigationAwareFragment, ConfigAwareFragment
{
  /**
   * True before the first onResume and after each onPause. While true, onPageRequested sends no
   * navigation updates.
   */
  private Boolean isClosed = true;
  /**
   * Set only in prepareContent. isStartPage dereferences it, so page callbacks must not arrive
   * before the first prepareContent.
   */
  private Uri startPageUrl;

  @Inject private ConfigManager configManager;
  @Inject private FileResourceManager fileResourceManager;
  @Inject private AuthenticationContext authenticationContext;

  private ActionUrlHandler actionUrlHandler;
  private OnNavigationChangedListener onNavigationChangedListener;
  private ConfigChangeNotifier configChangeNotifier;
  private Boolean hasTarget = false;
  /**
   * Key of the last visited page in the fragment arguments. Arguments survive fragment
   * re-creation, so that page is reopened after a restore.
   */
  protected static String ARG_TARGET_URI = "targetUri";

  @InjectView(R.id.settings_fragment_layout) private ViewGroup settingsFragmentLayout;
  @InjectView(R.id.web_view) private WebView webView;
  @InjectView(R.id.web_view_loader) private ViewGroup webViewLoader;

  @InjectView(R.id.navigation_user_information_outer_container)
  private ViewGroup navigationUserInformationOuterContainer;

  public SettingsFragment()
  {

  }

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @return A new instance of fragment SettingsFragment.
   */
  public static SettingsFragment newInstance(Uri targetUri) {
    SettingsFragment fragment = new SettingsFragment();
    Bundle args = new Bundle();
    args.putParcelable(ARG_TARGET_URI, targetUri);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // On re-creation the child fragment manager restores the existing UserInformationFragment, so
    // adding another one here would duplicate it.
    if (savedInstanceState == null)
    {
      UserInformationFragment userInformationFragment = new UserInformationFragment();
      getChildFragmentManager().beginTransaction().add(R.id.navigation_user_information_container, userInformationFragment).commit();
    }
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_settings, container, false);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // prepareContent runs before isClosed is cleared, so a page load started here is not reported
    // through onPageRequested.
    configChangeNotifier.registerForConfigChangeNotifications(this);
    prepareContent();
    isClosed = false;

    // This overrides the header visibility that prepareContent set from the token. The header
    // stays hidden whenever a stored page other than the start page is being restored.
    if(getTargetUri() != null && !isStartPage(getTargetUri())) {
      navigationUserInformationOuterContainer.setVisibility(View.GONE);
    } else {
      navigationUserInformationOuterContainer.setVisibility(View.VISIBLE);
    }
  }

  @SuppressWarnings("deprecation")
  public void onPageRequested(Uri url)
  {
    // Leaving the start page while the header is shown hides the whole layout. onPageLoaded makes
    // it visible again once the page has finished loading.
    if(navigationUserInformationOuterContainer.getVisibility() == View.VISIBLE && !isStartPage(url)) {
      settingsFragmentLayout.setVisibility(View.GONE);
      navigationUserInformationOuterContainer.setVisibility(View.GONE);
    }

    // The listener is read into a local once and checked for null, because onDetach can clear the
    // field.
    OnNavigationChangedListener navigationChangedListener = onNavigationChangedListener;
    if (!isClosed && navigationChangedListener != null)
    {
      NotfallConfig config = configManager.getConfig();
      navigationChangedListener.onNavigationChanged(this, null, getNavigationTitle(), config.getKrisenszenarienIcon(),
          true, !isStartPage(url));
    }
  }

  public void onPageLoaded(Uri url) {

    // History is cleared on the start page, so handleBack never goes back past it and returns
    // false there.
    if(isStartPage(url)) {
      if(authenticationContext.getSelectedToken() != null) {
        navigationUserInformationOuterContainer.setVisibility(View.VISIBLE);
      }
      webView.clearHistory();
    } else {

      navigationUserInformationOuterContainer.setVisibility(View.GONE);
    }

    if(settingsFragmentLayout.getVisibility() != View.VISIBLE) {
      settingsFragmentLayout.setVisibility(View.VISIBLE);
    }

    // Paths ending in .pdf or .vcf are not stored as the target. Resuming therefore reopens the
    // last normal page instead of a document.
    if(url.getPath() != null && !url.getPath().endsWith(".pdf") && !url.getPath().endsWith(".vcf")) {
      setTargetUri(url);
    }
  }

  /**
   * Only the path and the query are compared; the scheme and host are ignored, so the file URI
   * that is actually loaded still matches startPageUrl. The query must be equal or absent in both:
   * "/s.html" against a start page "/s.html?t=1" gives false.
   */
  private Boolean isStartPage(Uri url) {
    if(url.getPath() != null) {
      return url.getPath().equals(startPageUrl.getPath()) &&
              (url.getQuery() != null && url.getQuery().equals(startPageUrl.getQuery()) ||
                      (url.getQuery() == null && startPageUrl.getQuery() == null));
    }
    return false;
  }

  @SuppressWarnings("deprecation")
  private void prepareContent()
  {
    NotfallConfig config = configManager.getConfig();
    ColorScheme colorScheme = config.getColorScheme();
    ColorSchemeApplier colorSchemeApplier = new ColorSchemeApplier(colorScheme);

    // The header is shown only while a token is selected.
    if(authenticationContext.getSelectedToken() == null) {
      navigationUserInformationOuterContainer.setVisibility(View.GONE);
    } else {
      navigationUserInformationOuterContainer.setVisibility(View.VISIBLE);
      colorSchemeApplier.apply(navigationUserInformationOuterContainer);
    }

    if (colorScheme != null)
    {
      colorSchemeApplier.apply(getView());
    }

    // Prepare the webview
    LocalWebViewClient webViewClient = new LocalWebViewClient(new WebResourceManager(fileResourceManager), actionUrlHandler, configManager);
    // A non-zero ignore_ssl_errors integer resource makes the client ignore SSL errors.
    webViewClient.setIgnoreSslErrors(getResources().getInteger(R.integer.ignore_ssl_errors) != 0);
    webViewClient.setOnPageStartedListener(new LocalWebViewClient.OnPageStartedListener()
    {
      @Override
      public void onPageStarted(WebView view, String url)
      {
        HeaderBarFragment.SetLoadingIndicator(getContext(), true, "App.Settings");
        onPageRequested(Uri.parse(url));
      }
    });
    webViewClient.setOnPageFinishedListener(new LocalWebViewClient.OnPageFinishedListener()
    {
      @Override
      public void onPageFinished(WebView view, String url)
      {
        onPageLoaded(Uri.parse(url));
        webView.setVisibility(View.VISIBLE);
        webViewLoader.setVisibility(View.GONE);
        HeaderBarFragment.SetLoadingIndicator(getContext(), false, "App.Settings");
      }
    });
    webView.setWebViewClient(webViewClient);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setAllowFileAccess(true);

    // Local pages load their resources through the client; their scripts get no access to other origins
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    {
      //noinspection deprecation
      webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }

    // Enable zooming without on-screen zoom controls
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setDisplayZoomControls(false);

    // Navigate to settings page for current authentication context
    String selectedToken = authenticationContext.getSelectedToken();
    Set<String> contentFilter = configManager.getCurrentContentFilter();
    OrgUnit selectedOrgUnit = configManager.getSelectedOrgUnit();
    // Without a selected org unit an empty ID is passed to the settings URL.
    String selectedOrgUnitId = selectedOrgUnit != null ? String.valueOf(selectedOrgUnit.getId()) : "";

    startPageUrl = Uri.parse(config.getSettingsUrl(selectedToken, contentFilter, selectedOrgUnitId));
    String uriString;
    if(getTargetUri() == null) {
      // With no stored target, the start page is loaded as a file URI. Only its path and encoded
      // query are kept, and any host is dropped.
      uriString = new Uri.Builder().scheme("file").path(startPageUrl.getPath()).encodedQuery(startPageUrl.getEncodedQuery()).build().toString();
    } else {
      uriString = getTargetUri().toString();
    }

    // Loading only when the URL differs keeps the current page and its history when prepareContent
    // runs again for the same page.
    if (!uriString.equals(webView.getUrl()))
    {
      webView.loadUrl(uriString);

      // Initial navigation title update
      NotfallConfig notfallConfig = configManager.getConfig();
      // The initial title report passes false as the last argument, whereas onPageRequested passes
      // true for any page other than the start page.
      onNavigationChangedListener.onNavigationChanged(this, notfallConfig.getApplicationIconResourceName(),
          getNavigationTitle(), notfallConfig.getKrisenszenarienIcon(), true, false);
    }
  }

  @Override
  public void onPause()
  {
    configChangeNotifier.unregisterForConfigChangeNotifications(this);
    // Setting isClosed stops onPageRequested from reporting navigation while the fragment is
    // paused.
    isClosed = true;
    super.onPause();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Schedule update of local content / configuration container
    getActivity().startService(ConfigUpdateService.buildConfigUpdateIntent(getActivity().getApplicationContext(), false));
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    // Each of these casts throws ClassCastException if the activity lacks that interface.
    actionUrlHandler = (ActionUrlHandler) activity;
    onNavigationChangedListener = (OnNavigationChangedListener) activity;
    configChangeNotifier = (ConfigChangeNotifier) activity;
  }

  @Override
  public void onDetach()
  {
    actionUrlHandler = null;
    onNavigationChangedListener = null;
    configManager = null;
    super.onDetach();
  }

  @Override
  public String getNavigationTitle()
  {
    // Returns the host of the active config URL only when it differs from the host of the built-in
    // config_url. Otherwise, or if reading either URL throws (for example, one with no host), the
    // title is null.
    String title = null;

    try
    {
      PreferenceHelper preferenceHelper = new PreferenceHelper(getContext());
      Uri uriCurrentConfig = preferenceHelper.getConfigUrl();
      Uri uriStandardConfig = Uri.parse(getString(R.string.config_url));
      if (!uriCurrentConfig.getHost().equals(uriStandardConfig.getHost()))
      {
        title = uriCurrentConfig.getHost();
      }
    }
    catch (Exception e)
    {
      Ln.e(e);
    }

    return title;
  }

  @Override
  public boolean isRootFragment()
  {
    return false;
  }

  @Override
  public boolean handleBack(boolean upHint)
  {
    boolean handled = false;
    // Back goes through the WebView history first. A false result leaves the back request to the
    // caller.
    if (webView.canGoBack())
    {
      Ln.d("WebView can go back, handling back request");

      webView.goBack();
      handled = true;
    }

    return handled;
  }

  @Override
  public void onResourcesDownloaded()
  {
    prepareContent();
  }

  @Override
  public void onConfigChanged()
  {
    prepareContent();
  }

  @Override
  public void onSelectedOrgUnitChanged()
  {
    // The stored page belongs to the previous org unit, so it is cleared and prepareContent loads
    // the new unit's start page.
    setTargetUri(null);
    prepareContent();
  }

  @Override
  public void onSelectedTeamChanged()
  {

  }

  private Uri getTargetUri() {
    // The arguments must exist, as newInstance sets them. Otherwise getArguments returns null and
    // this call throws.
    return getArguments().getParcelable(ARG_TARGET_URI);
  }

  private void setTargetUri(Uri uri) {
    getArguments().putParcelable(ARG_TARGET_URI, uri);
  }
}
