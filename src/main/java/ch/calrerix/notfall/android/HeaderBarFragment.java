/*
 * Draws a header bar with a logo or back button, a title, either a close button or a menu and
 * scenario-switcher group, and an indeterminate progress bar. All display state lives in the
 * fragment's arguments bundle: setters only store values, and prepareContent reads them back and
 * redraws on each resume or on updateState. Button clicks go to the hosting activity, which
 * onAttach casts to HeaderBarListener. The progress bar is driven by local broadcasts with action
 * "progress", sent through the static SetLoadingIndicator. The receiver is registered in onCreate
 * and unregistered in onDestroy, and runningTasks keeps the bar visible until every started key
 * has been stopped.
 */
package ch.calrerix.notfall.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.calrerix.notfall.android.config.ColorScheme;
import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.FileResourceManager;
import ch.calrerix.notfall.android.ui.ColorSchemeApplier;
import ch.calrerix.notfall.android.util.FluentBundleBuilder;

import com.google.inject.Inject;

import java.util.ArrayList;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class HeaderBarFragment extends RoboFragment {

    /**
     * Bundle keys for the header state; getters and setters read and write the arguments under
     * these names.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_COLOR_SCHEME = "colorScheme";
    private static final String ARG_LOGO_RESOURCE_NAME = "logoResourceName";
    private static final String ARG_CAN_CLOSE = "canClose";
    private static final String ARG_CAN_GO_BACK = "canGoBack";
    private static final String ARG_SCENARIO_SWITCHER = "scenarioSwitcherIcon";

    /**
     * The hosting activity, set in onAttach and cleared in onDetach; every click listener below
     * forwards to it.
     */
    private HeaderBarListener headerBarListener;

    @Inject
    private FileResourceManager fileResourceManager;

    @Inject
    private ConfigManager configManager;

    @InjectView(R.id.header_bar_logo)
    private ImageView headerBarLogo;

    @InjectView(R.id.header_bar_title)
    private TextView headerBarTitle;

    @InjectView(R.id.header_bar_menu_button)
    private ImageButton headerBarMenuButton;

    @InjectView(R.id.header_bar_close_button)
    private ImageButton headerBarCloseButton;

    @InjectView(R.id.header_bar_back_button)
    private View headerBarBackButton;

    @InjectView(R.id.header_bar_scenario_button)
    private ImageButton headerBarScenarioButton;

    @InjectView(R.id.header_progressbar)
    private ProgressBar headerProgressbar;

    /**
     * The back listener is attached once in onActivityCreated, while the close, menu and scenario
     * listeners are attached in prepareContent depending on the current state.
     */
    private View.OnClickListener backButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            headerBarListener.onReturnToPreviousClicked();
        }
    };
    private View.OnClickListener menuButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            headerBarListener.onSettingsClicked();
        }
    };
    private View.OnClickListener closeButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            headerBarListener.onCloseClicked();
        }
    };
    private View.OnClickListener scenarioSwitcherButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            headerBarListener.onSwitchScenariosClicked();
        }
    };

    /**
     * Keys passed as the action argument of SetLoadingIndicator; each distinct key counts as one
     * running task, so several loads can overlap without hiding each other's indicator.
     */
    public static final String LOADING_INDICATOR_ACTION_KRISENSZENARIEN = "App.Krisenszenarien";
    public static final String LOADING_INDICATOR_ACTION_SETTINGS = "App.Settings";
    public static final String LOADING_INDICATOR_ACTION_CONTENT = "App.Content";
    public static final String LOADING_INDICATOR_ACTION_CONFIGUPDATE = "App.Config";

    /**
     * Keys of loads that are currently running; updateLoadingIndicator adds a key at most once and
     * hides the bar only when the list is empty.
     */
    private ArrayList<String> runningTasks = new ArrayList<String>();

    /**
     * Looked up on each call through getView(), so it only works after the view has been created.
     */
    private View getScenarioMenuComboLayout() {
        return getView().findViewById(R.id.header_bar_scenario_menu_combo);
    }

    /**
     * Fills every argument key with null or false, so getters find the keys and getBoolean yields
     * false before any setter runs; newInstance replaces this bundle with real values.
     */
    public HeaderBarFragment() {
        setArguments(new FluentBundleBuilder()
                .setString(ARG_TITLE, null)
                .setString(ARG_LOGO_RESOURCE_NAME, null)
                .setString(ARG_SCENARIO_SWITCHER, null)
                .setBoolean(ARG_CAN_CLOSE, false)
                .setParcelable(ARG_COLOR_SCHEME, null)
                .setBoolean(ARG_CAN_GO_BACK, false)
                .bundle());
    }

    public static HeaderBarFragment newInstance(String title, String logoResourceName, String crisisScenarioIcon, boolean canClose, ColorScheme colorScheme, boolean canGoBack) {
        HeaderBarFragment fragment = new HeaderBarFragment();
        fragment.setArguments(new FluentBundleBuilder()
                .setString(ARG_TITLE, title)
                .setString(ARG_LOGO_RESOURCE_NAME, logoResourceName)
                .setString(ARG_SCENARIO_SWITCHER, crisisScenarioIcon)
                .setBoolean(ARG_CAN_CLOSE, canClose)
                .setParcelable(ARG_COLOR_SCHEME, colorScheme)
                .setBoolean(ARG_CAN_GO_BACK, canGoBack)
                .bundle());
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        headerBarBackButton.setOnClickListener(backButtonOnClickListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A cast failure is rethrown with a message naming the activity, so a host that
            // doesn't implement HeaderBarListener fails at attach time rather than on the first
            // click.
            headerBarListener = (HeaderBarListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement HeaderBarListener");
        }
    }

    @Override
    public void onDetach() {
        headerBarListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered with the local broadcast manager for the whole fragment lifetime, not just
        // while resumed; onDestroy removes it.
        receiver = new ProgressBroadcastRequestReceiver();

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("progress"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_header_bar, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from the stored arguments on every resume, so values stored by the setters while
        // paused become visible here.
        prepareContent();
    }

    public String getLogoResourceName() {
        return getArguments().getString(ARG_LOGO_RESOURCE_NAME);
    }

    /**
     * Setters only change the arguments bundle; nothing on screen changes until prepareContent
     * runs through updateState or onResume.
     */
    public void setLogoResourceName(String logoResourceName) {
        getArguments().putString(ARG_LOGO_RESOURCE_NAME, logoResourceName);
    }

    public String getTitle() {
        return getArguments().getString(ARG_TITLE);
    }

    public void setTitle(String title) {
        getArguments().putString(ARG_TITLE, title);
    }

    public ColorScheme getColorScheme() {
        return getArguments().getParcelable(ARG_COLOR_SCHEME);
    }

    public void setColorScheme(ColorScheme colorScheme) {
        getArguments().putParcelable(ARG_COLOR_SCHEME, colorScheme);
    }

    public boolean getCanClose() {
        return getArguments().getBoolean(ARG_CAN_CLOSE);
    }

    public void setCanClose(boolean canClose) {
        getArguments().putBoolean(ARG_CAN_CLOSE, canClose);
    }

    public boolean getCanGoBack() {
        return getArguments().getBoolean(ARG_CAN_GO_BACK);
    }

    public void setCanGoBack(boolean canGoBack) {
        getArguments().putBoolean(ARG_CAN_GO_BACK, canGoBack);
    }

    public String getScenarioSwitcherIcon() {
        return getArguments().getString(ARG_SCENARIO_SWITCHER);
    }

    public void setScenarioSwitcherIcon(String scenarioSwitcherIcon) {
        getArguments().putString(ARG_SCENARIO_SWITCHER, scenarioSwitcherIcon);
    }

    /**
     * Stores all six values, then redraws at once; this needs the view to exist, because
     * prepareContent touches the injected views.
     */
    public void updateState(String title, String logoResourceName, String scenarioSwitcherIcon, ColorScheme colorScheme, boolean canClose, boolean canGoBack) {
        setTitle(title);
        setLogoResourceName(logoResourceName);
        setScenarioSwitcherIcon(scenarioSwitcherIcon);
        setColorScheme(colorScheme);
        setCanClose(canClose);
        setCanGoBack(canGoBack);
        prepareContent();
    }

    private void prepareContent() {
        // The logo is loaded by resource name through fileResourceManager; a null name clears the
        // image instead of keeping the previous one.
        if (getLogoResourceName() != null) {
            headerBarLogo.setImageDrawable(fileResourceManager.getDrawableResourceForName(getLogoResourceName()));

        } else {
            headerBarLogo.setImageDrawable(null);
        }

        // The back button and the logo take turns in the same spot; INVISIBLE, not GONE, keeps
        // their space so the title doesn't shift.
        if (getCanGoBack()) {
            headerBarLogo.setVisibility(View.INVISIBLE);
            headerBarBackButton.setVisibility(View.VISIBLE);
        } else {
            headerBarLogo.setVisibility(View.VISIBLE);
            headerBarBackButton.setVisibility(View.INVISIBLE);
        }

        headerBarTitle.setText(getTitle());

        View scenarioMenuCombo = getScenarioMenuComboLayout();

        // In closable mode the close button replaces the whole menu and scenario group; otherwise
        // the close button is hidden and the menu button is wired.
        if (getCanClose()) {
            headerBarCloseButton.setVisibility(View.VISIBLE);
            headerBarCloseButton.setOnClickListener(closeButtonOnClickListener);
            scenarioMenuCombo.setVisibility(View.INVISIBLE);

        } else {
            scenarioMenuCombo.setVisibility(View.VISIBLE);

            headerBarMenuButton.setOnClickListener(menuButtonOnClickListener);

            headerBarCloseButton.setVisibility(View.INVISIBLE);
            String crisisSwitcherIcon = getScenarioSwitcherIcon();
            // The scenario switcher only appears when an icon name is stored; without one it stays
            // invisible and keeps no listener from this branch.
            if (crisisSwitcherIcon != null) {
                headerBarScenarioButton.setImageDrawable(fileResourceManager.getDrawableResourceForName(crisisSwitcherIcon));
                headerBarScenarioButton.setOnClickListener(scenarioSwitcherButtonOnClickListener);
                headerBarScenarioButton.setVisibility(View.VISIBLE);

            } else {
                headerBarScenarioButton.setVisibility(View.INVISIBLE);
            }
        }

        // With no color scheme, the view keeps its current colors and the progress bar keeps its
        // current tint.
        if (getColorScheme() != null) {
            new ColorSchemeApplier(getColorScheme()).apply(getView());
            Drawable progressDrawable=headerProgressbar.getIndeterminateDrawable();
            // SRC_IN keeps the drawable's shape and replaces its color with the scheme's
            // getColorBgNotfall value, so the spinner matches the scheme.
            progressDrawable.setColorFilter(getColorScheme().getColorBgNotfall(), PorterDuff.Mode.SRC_IN );
            headerProgressbar.setIndeterminateDrawable(progressDrawable);
        }
    }

    /**
     * Implemented by the hosting activity; onAttach casts the activity to this type, and the
     * button listeners call these methods.
     */
    public interface HeaderBarListener extends NavigationManager {
        public void onReturnToPreviousClicked();

        public void onSettingsClicked();

        public void onSwitchScenariosClicked();
    }

    /**
     * Static, so any code holding a Context can drive the indicator without a reference to the
     * fragment; "enabled" carries the on/off flag and "key" carries the task name.
     */
    public static void SetLoadingIndicator(Context context, boolean loading, String action) {
        Intent intent = new Intent("progress").putExtra("enabled", loading).putExtra("key", action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * For example, enabling App.Content and then App.Config adds both keys; disabling App.Content
     * leaves one key, so the bar stays visible until App.Config is disabled too. Disabling a key
     * that was never added is harmless and still hides the bar if the list is empty.
     */
    private void updateLoadingIndicator(boolean enable, String task) {
        if (enable) {
            headerProgressbar.setVisibility(View.VISIBLE);
            if (!runningTasks.contains(task)) {
                runningTasks.add(task);
            }
        } else {
            if (runningTasks.contains(task)) {
                runningTasks.remove(task);
            }
            if (runningTasks.size() == 0) {
                headerProgressbar.setVisibility(View.INVISIBLE);

            }
        }
    }

    private ProgressBroadcastRequestReceiver receiver;

    private class ProgressBroadcastRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents with action "progress" are handled, which matches the filter used in
            // onCreate; a missing "enabled" extra counts as false and hides.
            if (intent.getAction().equalsIgnoreCase("progress")) {
                if (intent.getBooleanExtra("enabled", false)) {
                    Ln.d("Show Progressbar");
                    updateLoadingIndicator(true, intent.getStringExtra("key"));
                } else {
                    Ln.d("Hide Progressbar");
                    updateLoadingIndicator(false, intent.getStringExtra("key"));
                }
            }
        }
    }

    @Override
    public void onDestroy() {

        // Pairs with the registration in onCreate, so the receiver, which holds this fragment,
        // doesn't outlive it.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
