/*
 * Variant of ContentFragment that loads a remote page instead of a local file. Its factory builds
 * the same argument bundle. getFinalContentUrl takes the target from the action URI's url query
 * parameter and passes it to UriHelper.getActionUri together with the selected authentication
 * token, the current content filter set and the selected org unit id.
 */
package ch.calrerix.notfall.android;

import android.net.Uri;
import android.os.Bundle;

import ch.calrerix.notfall.android.auth.AuthenticationContext;
import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.util.FluentBundleBuilder;
import ch.calrerix.notfall.android.util.UriHelper;

import com.google.inject.Inject;

import java.util.Set;

public class ContentOnlineFragment extends ContentFragment {
	@Inject
	private AuthenticationContext authenticationContext;
	/**
	 * Injected again here because the parent's configManager field is private and out of reach for
	 * this subclass.
	 */
	@Inject
	private ConfigManager configManager;

	public static ContentOnlineFragment newInstance(Uri actionUri, String headerIconResourceName) {
		actionUri = Uri.parse(actionUri.toString());
		ContentOnlineFragment fragment = new ContentOnlineFragment();
		Bundle args = new FluentBundleBuilder().setString(ARG_ACTION_URI, actionUri
				.toString()).setString(ARG_TITLE, actionUri.getQueryParameter("Titel")).setString(ARG_SUB_TITLE, actionUri
						.getQueryParameter("SubTitel")).setString(ARG_HEADER_ICON_RESOURCE_NAME, headerIconResourceName).bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected String getFinalContentUrl() {

		// The parent onViewCreated calls this override only when no URL has been recorded yet.
		String url = Uri.parse(getContentUri()).getQueryParameter("url");
		String selectedToken = authenticationContext.getSelectedToken();
		Set<String> contentFilter = configManager.getCurrentContentFilter();
		String selectedOrgUnit = configManager.getSelectOrgUnitIdAsString();
		return UriHelper.getActionUri(url, selectedToken, contentFilter, selectedOrgUnit).toString();
	}
}
