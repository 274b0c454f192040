/*
 * Shows the user's name, with the selected org unit's description above it, in a header that also
 * serves as a switch for choosing another org unit. refresh rebuilds the text, the arrow indicator
 * and the click handler from ConfigManager. It runs once the views exist and again whenever the
 * activity reports a config or org-unit change, and only between onResume and onPause while
 * registered. A tap on the header is forwarded to the activity as onAuthContextClicked.
 */
package ch.calrerix.notfall.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.NotfallConfig;
import ch.calrerix.notfall.android.config.OrgUnit;
import ch.calrerix.notfall.android.ui.ColorSchemeApplier;

import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class UserInformationFragment extends RoboFragment implements ConfigAwareFragment {


    /**
     * The hosting activity must implement this interface; onAttach casts the activity to it.
     */
    public interface UserInformationListener {
        void onAuthContextClicked();
    }

    private UserInformationListener userInformationListener;
    private ConfigChangeNotifier configChangeNotifier;

    @Inject
    private ConfigManager configManager;

    @InjectView(R.id.user_information_context_container)
    private View userInformationContextContainer;
    @InjectView(R.id.user_information_text)
    private TextView userInformationText;
    @InjectView(R.id.user_information_arrow_down_indicator)
    private ImageView userInformationArrowDownIndicator;

    /**
     * This listener is attached only while more than one org unit exists, so the activity is asked
     * to switch only when there is a choice.
     */
    private View.OnClickListener onAuthContextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            userInformationListener.onAuthContextClicked();
        }
    };

    public UserInformationFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_user_information, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // RoboFragment injects the annotated views in super.onViewCreated, so refresh must come
        // after it.
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException if the activity does not implement the interface.
        userInformationListener = (UserInformationListener) activity;
        configChangeNotifier = (ConfigChangeNotifier) activity;
    }

    @Override
    public void onDetach() {
        userInformationListener = null;
        configChangeNotifier = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is limited to resume and pause, so config changes while paused do not
        // refresh the view until the next such change.
        configChangeNotifier.registerForConfigChangeNotifications(this);
    }

    @Override
    public void onPause() {
        configChangeNotifier.unregisterForConfigChangeNotifications(this);
        super.onPause();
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

    }

    private void refresh() {

        // Get the Configuration
        NotfallConfig config = configManager.getConfig();
        // Without a username, the text, the arrow and the click handler are all removed, even if
        // an org unit is selected.
        if (config.getInformation().getUsername() != null) {

            StringBuilder builder = new StringBuilder();
            OrgUnit orgUnit = configManager.getSelectedOrgUnit();
            // With an org unit the text has two lines, for example "Unit A\nuser1"; without one it
            // shows only the username.
            if (orgUnit != null) {
                builder.append(orgUnit.getDescription());
                builder.append("\n");
            }
            builder.append(config.getInformation().getUsername());
            userInformationText.setText(builder.toString());
            userInformationText.setVisibility(View.VISIBLE);
            // With one org unit or none there is nothing to switch to, so the arrow is hidden and
            // clicks are cleared.
            if (configManager.getAllOrgUnits().size() > 1) {
                userInformationArrowDownIndicator.setVisibility(View.VISIBLE);
                userInformationContextContainer.setOnClickListener(onAuthContextClickListener);
            } else {
                userInformationArrowDownIndicator.setVisibility(View.GONE);
                userInformationContextContainer.setOnClickListener(null);
            }
        } else {
            userInformationText.setVisibility(View.GONE);
            userInformationArrowDownIndicator.setVisibility(View.GONE);
            userInformationContextContainer.setOnClickListener(null);
        }

        // Apply color scheme
        new ColorSchemeApplier(config.getColorScheme()).apply(getView());
    }
}
