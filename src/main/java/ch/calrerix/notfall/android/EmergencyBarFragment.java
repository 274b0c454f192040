/*
 * Drives the bottom bar's emergency-call and team buttons: clicks are forwarded to the activity's
 * EmergencyBarListener, and one Handler cycles each button's label. prepareContent runs on every
 * resume and on each config or org-unit change notification; it sets team visibility, restarts
 * both label loops and reapplies the color scheme. Each label loop is a message whose what-code
 * picks the switcher; for animated texts the handler reposts the same code after the part's
 * duration. onPause removes both codes so no loop runs while the fragment is paused. The activity
 * must implement EmergencyBarListener and ConfigChangeNotifier.
 */
package ch.calrerix.notfall.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import ch.calrerix.notfall.android.config.AnimatedText;
import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.OrgUnit;
import ch.calrerix.notfall.android.ui.ColorSchemeApplier;

import com.google.inject.Inject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * Fragment Class for the Emergency Bar which displays the emergency and team call buttons.
 */
@SuppressWarnings("SpellCheckingInspection")
public class EmergencyBarFragment extends RoboFragment implements ConfigAwareFragment {

    /**
     * Handler message codes; each one decides which TextSwitcher and which animated-text key a
     * message updates.
     */
    private static final int MESSAGE_KEY_EMERGENCY_CALL = 0;
    private static final int MESSAGE_KEY_EMERGENCY_TEAM = 1;

    @InjectView(R.id.emergency_bar_call_button)
    private View emergencyCallButton;

    @InjectView(R.id.emergency_team_text_switcher_container)
    private View emergencyTeamTextSwitcherContainer;

    @InjectView(R.id.emergency_team_text_switcher)
    private TextSwitcher emergencyTeamTextSwitcher;

    @InjectView(R.id.emergency_call_text_switcher)
    private TextSwitcher emergencyCallTextSwitcher;

    @Inject
    private ConfigManager configManager;

    private EmergencyBarFragment.EmergencyBarListener listener;

    /**
     * Called by each TextSwitcher for the views it switches between; each view gets the color
     * scheme that is current when it is created.
     */
    private ViewSwitcher.ViewFactory textViewFactory = new ViewSwitcher.ViewFactory() {
        @Override
        public View makeView() {
            ColorSchemeApplier colorSchemeApplier;

            colorSchemeApplier = new ColorSchemeApplier(configManager.getConfig().getColorScheme());
            TextView result =
                    (TextView) getActivity().getLayoutInflater().inflate(R.layout.bottom_bar_text_view, null);
            result.setGravity(Gravity.CENTER);
            colorSchemeApplier.apply(result);

            return result;
        }
    };

    private ConfigChangeNotifier configChangeNotifier;

    /**
     * Returns true when the text was set statically or the next step was queued, and false for
     * unknown codes or when the delayed post fails.
     */
    private Handler emergencyTextUpdateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            TextSwitcher target;
            Integer index;
            String key;
            AnimatedText animatedText;
            boolean messageSent;

            messageSent = false;

            switch (msg.what) {
                case MESSAGE_KEY_EMERGENCY_CALL:
                    key = "EmergencyButton";
                    target = emergencyCallTextSwitcher;
                    break;
                case MESSAGE_KEY_EMERGENCY_TEAM:
                    key = "TeamsButton";
                    target = emergencyTeamTextSwitcher;
                    break;
                default:
                    return messageSent;
            }

            animatedText = configManager.getConfig().getAnimatedTexts().getAnimatedText(key);

            // A static text is set once and nothing is reposted, which ends the loop for that
            // button.
            if (animatedText.isStatic()) {
                target.setText(animatedText.getStaticText());
                messageSent = true;
            }
            else {
                // The tag holds the index of the next part to show
                Object tag = target.getTag();
                index = 0;

                // Example with three parts: tags 1, 2 and 3 show parts 1, 2 and 0, so the cycle
                // wraps. The tag survives pauses and config changes, and the modulo keeps it in
                // range when a new config has fewer parts.
                if (tag != null && tag instanceof Integer) {
                    index = (Integer) tag;
                    index = index % animatedText.getParts().length;
                }

                target.setText(animatedText.getParts()[index]);
                target.setTag(index + 1);

                // Reposting the same code keeps this button's cycle going; the delay is the
                // animated text's duration in milliseconds.
                messageSent = emergencyTextUpdateHandler.sendEmptyMessageDelayed(msg.what, animatedText.getDurationMillis());
            }

            return messageSent;
        }
    });

    View.OnClickListener emergencyButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listener.onEmergencyButtonClicked();
        }
    };

    View.OnClickListener teamButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            OrgUnit orgUnit;

            orgUnit = configManager.getSelectedOrgUnit();

            // The click is forwarded only when an org unit is selected and its teams filter leaves
            // at least one team; otherwise it is ignored.
            if (orgUnit != null && !configManager.getConfig().getTeams().getTeamsFiltered(orgUnit.getTeamsFilter()).isEmpty()) {
                listener.onTeamButtonClicked();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the activity implements both interfaces.
        listener = (EmergencyBarListener) activity;
        configChangeNotifier = (ConfigChangeNotifier) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_emergency_bar, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        emergencyCallTextSwitcher.setFactory(textViewFactory);
        emergencyTeamTextSwitcher.setFactory(textViewFactory);
        emergencyCallButton.setOnClickListener(emergencyButtonClickListener);
        emergencyTeamTextSwitcherContainer.setOnClickListener(teamButtonClickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Config notifications are received only between onResume and onPause, which matches when
        // the label loops run.
        configChangeNotifier.registerForConfigChangeNotifications(this);

        prepareContent();
    }

    @Override
    public void onPause() {
        // Stops both label loops before pausing so no delayed message updates the views of a
        // paused fragment.
        emergencyTextUpdateHandler.removeMessages(MESSAGE_KEY_EMERGENCY_CALL);
        emergencyTextUpdateHandler.removeMessages(MESSAGE_KEY_EMERGENCY_TEAM);
        configChangeNotifier.unregisterForConfigChangeNotifications(this);
        super.onPause();
    }

    @Override
    public void onDetach() {
        listener = null;
        configChangeNotifier = null;
        super.onDetach();
    }

    /**
     * Prepare the Fragment content.
     */
    private void prepareContent() {
        // INVISIBLE rather than GONE keeps the team switcher's space in the layout when the
        // selected org unit has no teams.
        if (configManager.getAvailableTeamsForSelectedOrgUnit().size() == 0) {
            emergencyTeamTextSwitcher.setVisibility(View.INVISIBLE);
        }
        else {
            emergencyTeamTextSwitcher.setVisibility(View.VISIBLE);
        }

        // Removing pending messages first means a repeated call restarts each loop instead of
        // running a second copy beside it.
        emergencyTextUpdateHandler.removeMessages(MESSAGE_KEY_EMERGENCY_CALL);
        emergencyTextUpdateHandler.removeMessages(MESSAGE_KEY_EMERGENCY_TEAM);
        emergencyTextUpdateHandler.sendEmptyMessage(MESSAGE_KEY_EMERGENCY_CALL);
        emergencyTextUpdateHandler.sendEmptyMessage(MESSAGE_KEY_EMERGENCY_TEAM);

        ColorSchemeApplier colorSchemeApplier;

        colorSchemeApplier = new ColorSchemeApplier(configManager.getConfig().getColorScheme());
        colorSchemeApplier.apply(getView());
    }

    @Override
    public void onResourcesDownloaded() {

    }

    @Override
    public void onConfigChanged() {
        prepareContent();
    }

    @Override
    public void onSelectedOrgUnitChanged() {
        prepareContent();
    }

    @Override
    public void onSelectedTeamChanged() {

    }

    /**
     * Interface to be implemented by the outer activity, to receive button events.
     */
    public interface EmergencyBarListener {

        void onEmergencyButtonClicked();

        void onTeamButtonClicked();

    }

}
