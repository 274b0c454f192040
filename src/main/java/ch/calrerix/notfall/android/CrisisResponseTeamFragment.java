/*
 * Shows the crisis response team selected for the current context: its name and a list of members,
 * each with a grid of action buttons that fire action URIs. refresh reloads the selected team and
 * the teams available for the selected org unit from ConfigManager. It shows a team picker only
 * when more than one team exists, and it reapplies the color scheme. refresh runs when the view is
 * created and on each config, org unit or team change notification. The activity must implement
 * ActionUrlHandler, CrisisResponseTeamFragmentListener and ConfigChangeNotifier. Change
 * notifications are registered only between onResume and onPause.
 */
package ch.calrerix.notfall.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.calrerix.notfall.android.config.Action;
import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.Entry;
import ch.calrerix.notfall.android.config.FileResourceManager;
import ch.calrerix.notfall.android.config.NotfallConfig;
import ch.calrerix.notfall.android.config.Team;
import ch.calrerix.notfall.android.ui.ColorSchemeApplier;

import com.google.inject.Inject;

import java.util.List;

import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

public class CrisisResponseTeamFragment extends RoboListFragment implements ConfigAwareFragment {

	/**
	 * Alpha for action buttons whose action URI is null or empty, marking them as inactive.
	 */
	private static final float ALPHA_DISABLED_ITEM = 0.6f;
	@Inject
	private ConfigManager configManager;
	@Inject
	private FileResourceManager fileResourceManager;
	private Team selectedCrisisResponseTeam;
	@InjectView(R.id.crisis_reponse_team_name)
	private TextView crisisResponseTeamName;
	@InjectView(R.id.crisis_response_teams_container)
	private ViewGroup crisisResponseTeamsContainer;
	@InjectView(R.id.crisis_response_team_selected_team_container)
	private ViewGroup selectedTeamContainer;
	@InjectView(R.id.crisis_response_team_close_button)
	private ImageButton closeButton;
	@InjectView(R.id.crisis_response_team_arrow_down_indicator)
	private ImageView crisisResponseTeamArrowDownIndicator;
	private CrisisResponseTeamFragmentListener listener;
	private ActionUrlHandler actionUrlHandler;
	/**
	 * Shared by every action button. The URI to handle is read from the clicked view's tag; any
	 * other tag, including null, is ignored. Clicks after detach do nothing because the handler is
	 * then null.
	 */
	private View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (actionUrlHandler != null) {
				Object action = v.getTag();
				if (action instanceof Uri)
					actionUrlHandler.handleActionUrl((Uri)action);
			}
		}
	};
	private View.OnClickListener selectTeamClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.onSelectCrisisResponseTeamClicked();
		}
	};
	private View.OnClickListener closeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.onCloseClicked();
		}
	};
	private ConfigChangeNotifier configChangeNotifier;

	/**
	 * Fills one button from an Action. Buttons are reused across rows and entries, so both
	 * branches reset the alpha, the listener and the tag; nothing from an earlier entry is left
	 * behind.
	 */
	private void setUpActionButton(View button, Action action, ColorSchemeApplier colorSchemeApplier) {
		button.setVisibility(View.VISIBLE);
		((ImageView)button.findViewById(R.id.call_person_button_icon)).setImageDrawable(fileResourceManager
				.getDrawableResourceForName(action.getIcon()));
		((TextView)button.findViewById(R.id.call_person_button_text)).setText(action.getDescription());
		((TextView)button.findViewById(R.id.call_person_button_text)).setTextColor(colorSchemeApplier.getColorScheme()
				.getColorFontDark());
		if (action.getAction() != null && !Uri.EMPTY.equals(action.getAction())) {
			button.setOnClickListener(actionClickListener);
			button.setTag(action.getAction());
			button.setAlpha(1.0f);
		} else {
			button.setAlpha(ALPHA_DISABLED_ITEM);
			button.setOnClickListener(null);
			button.setTag(null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The user information child is added only on a fresh creation. After recreation the child
		// fragment manager restores the existing one, and adding it again would create a second
		// copy.
		if (savedInstanceState == null) {
			UserInformationFragment userInformationFragment = new UserInformationFragment();
			getChildFragmentManager().beginTransaction().add(R.id.navigation_user_information_container, userInformationFragment)
					.commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_crisis_response_team, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		closeButton.setOnClickListener(closeButtonClickListener);
		refresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so a paused fragment receives no refresh calls.
		configChangeNotifier.registerForConfigChangeNotifications(this);
	}

	@Override
	public void onPause() {
		configChangeNotifier.unregisterForConfigChangeNotifications(this);
		super.onPause();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		actionUrlHandler = (ActionUrlHandler)activity;
		listener = (CrisisResponseTeamFragmentListener)activity;
		// A ClassCastException is thrown if the activity lacks any of the three interfaces.
		configChangeNotifier = (ConfigChangeNotifier)activity;
	}

	@Override
	public void onDetach() {
		actionUrlHandler = null;
		listener = null;
		configChangeNotifier = null;
		super.onDetach();
	}

	/**
	 * Tapping a row does nothing; only the action buttons inside a row respond.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

	}

	@Override
	public void onResourcesDownloaded() {

	}

	@Override
	public void onConfigChanged() {
		refresh();
	}

	@Override
	public void onSelectedOrgUnitChanged() {
		refresh();
	}

	@Override
	public void onSelectedTeamChanged() {
		refresh();
	}

	private void refreshSelectedTeam() {
		// May be null when no team fits the current context; refresh then hides the team section.
		selectedCrisisResponseTeam = configManager.getSelectedTeamForCurrentContext();
	}

	private void refresh() {
		refreshSelectedTeam();
		NotfallConfig currentConfig = configManager.getConfig();

		List<Team> teams = configManager.getAvailableTeamsForSelectedOrgUnit();
		// With zero or one team there is nothing to choose, so the picker is hidden and not
		// clickable. The arrow is made INVISIBLE rather than GONE, so it keeps its space.
		if (teams.size() > 1) {
			crisisResponseTeamArrowDownIndicator.setVisibility(View.VISIBLE);
			selectedTeamContainer.setVisibility(View.VISIBLE);
			selectedTeamContainer.setOnClickListener(selectTeamClickListener);
		} else {
			crisisResponseTeamArrowDownIndicator.setVisibility(View.INVISIBLE);
			selectedTeamContainer.setOnClickListener(null);
			selectedTeamContainer.setVisibility(View.GONE);
		}

		if (selectedCrisisResponseTeam != null) {
			crisisResponseTeamsContainer.setVisibility(View.VISIBLE);
			crisisResponseTeamName.setText(selectedCrisisResponseTeam.getDescription());
			// A new adapter is built on every refresh, so the list follows the newly selected
			// team's entries.
			setListAdapter(new PersonListAdapter(getActivity(), selectedCrisisResponseTeam.getEntries()));
			getListView().setDivider(new ColorDrawable(currentConfig.getColorScheme().getColorFontLight()));
			getListView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.divider_size));
		} else {
			crisisResponseTeamsContainer.setVisibility(View.GONE);
		}
		new ColorSchemeApplier(currentConfig.getColorScheme()).apply(getView());
	}

	public interface CrisisResponseTeamFragmentListener extends NavigationManager {

		void onSelectCrisisResponseTeamClicked();
	}

	/**
	 * Takes the color scheme once, when it is created; refresh makes a new adapter each time, so a
	 * scheme change reaches the list through the new instance.
	 */
	private class PersonListAdapter extends ArrayAdapter<Entry> {

		private ColorSchemeApplier colorSchemeApplier;

		private PersonListAdapter(Context context, List<Entry> objects) {
			super(context, 0, objects);
			colorSchemeApplier = new ColorSchemeApplier(configManager.getConfig().getColorScheme());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null)
				view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_person, parent, false);

			Entry entry = getItem(position);
			TextView displayName = view.findViewById(R.id.person_display_name);
			String functionName = entry.getFunction();
			// The name and the function share one text: the name in the extra large size, followed
			// by a space only when a function exists, then the function in the default size. With
			// name N and function F, this shows "N " large and "F" in default size.
			SpannableString spannablePersonDisplayName = new SpannableString(entry.getDescription() + ((functionName != null && functionName
					.length() > 0) ? " " : ""));
			spannablePersonDisplayName.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(
					R.dimen.xlarge_text_size)), 0, spannablePersonDisplayName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			SpannableString spannableFunctionName = new SpannableString(functionName != null ? functionName : "");
			spannableFunctionName.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.default_text_size)), 0,
					spannableFunctionName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			displayName.setText(TextUtils.concat(spannablePersonDisplayName, spannableFunctionName));

			// two action buttons per row, rows are reused from convertView
			List<Action> actions = entry.getActions();
			int numberOfActions = actions.size();
			ViewGroup actionsView = view.findViewById(R.id.entry_actions);
			// The loop index advances twice per row: i / 2 picks the row for the left button, then
			// ++i moves on to the right one. With three actions, i=0 fills both buttons of row 0,
			// and i=2 fills the left button of row 1 and hides its right one.
			for (int i = 0; i < numberOfActions; i++) {
				View actionRow = actionsView.getChildAt(i / 2);
				// Rows are only added here; surplus rows from a reused view are trimmed after the
				// loop.
				if (actionRow == null) {
					actionRow = LayoutInflater.from(getContext()).inflate(R.layout.layout_action_row_container, actionsView, false);
					actionsView.addView(actionRow);
				}
				actionRow.setVisibility(View.VISIBLE);
				Action action = actions.get(i);
				View leftButton = actionRow.findViewById(R.id.person_left_button);
				setUpActionButton(leftButton, action, colorSchemeApplier);
				if (++i < actions.size()) {
					action = actions.get(i);
					View rightButton = actionRow.findViewById(R.id.person_right_button);
					setUpActionButton(rightButton, action, colorSchemeApplier);
				} else
					actionRow.findViewById(R.id.person_right_button).setVisibility(View.INVISIBLE);
			}
			// Rounds up to whole rows: 3 actions give (1+3)/2 = 2 rows, 4 give (0+4)/2 = 2, and 0
			// give 0.
			int rowsNeeded = (numberOfActions % 2 + numberOfActions) / 2;
			// Removes rows left over from a recycled view that held more actions than this entry.
			if (actionsView.getChildCount() > rowsNeeded)
				actionsView.removeViews(rowsNeeded, actionsView.getChildCount() - rowsNeeded);

			colorSchemeApplier.apply(view);
			return view;
		}
	}
}
