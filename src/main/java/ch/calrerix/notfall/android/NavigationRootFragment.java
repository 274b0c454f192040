/*
 * Shows the configured main menu as the root navigation screen, with a label for the signed-in
 * user and org unit and a settings button. Views are injected by RoboGuice, and onAttach casts the
 * host activity to the listener, config notifier and navigation listener interfaces. Each refresh,
 * run on resume and on config, resource download and org unit changes, rebuilds the item views
 * from the current content filter, updates the auth label, applies the color scheme and reports
 * the title to the navigation listener. Clicks on items, the auth area and settings are forwarded
 * to the host while it is attached.
 */
package ch.calrerix.notfall.android;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.FileResourceManager;
import ch.calrerix.notfall.android.config.Menu;
import ch.calrerix.notfall.android.config.MenuItem;
import ch.calrerix.notfall.android.config.NotfallConfig;
import ch.calrerix.notfall.android.config.OrgUnit;
import ch.calrerix.notfall.android.ui.ColorSchemeApplier;
import ch.calrerix.notfall.android.ui.TouchFeedbackDrawable;

import com.google.inject.Inject;

import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class NavigationRootFragment extends RoboFragment
        implements NavigationAwareFragment, ConfigAwareFragment {

    /**
     * Implemented by the host activity; a main menu click passes the main menu of the current
     * config along with the tapped item.
     */
    public interface MainMenuFragmentListener {
        void onMainMenuItemClicked(NavigationRootFragment navigationRootFragment, Menu mainMenu, MenuItem mainMenuItem);
        void onAuthContextClicked();
        void onSettingsClicked();
    }

    @Inject private ConfigManager configManager;

    @Inject private FileResourceManager fileResourceManager;

    /**
     * These injected views are reused by every refresh.
     */
    @InjectView(R.id.main_menu_container)
    private LinearLayout mainMenuContainer;

    @InjectView(R.id.settings_button)
    private ImageButton settingsButton;

    @InjectView(R.id.auth_context_container)
    private ViewGroup authContextContainer;

    @InjectView(R.id.auth_context_label)
    private TextView authContextLabel;

    @InjectView(R.id.auth_context_arrow_down_indicator)
    private ImageView authContextArrowDownIndicator;

    private MainMenuFragmentListener listener;

    private OnNavigationChangedListener onNavigationChangedListener;

    private ConfigChangeNotifier configChangeNotifier;

    /**
     * Reads the MenuItem that refresh stored as the clicked view's tag, so each view given this
     * listener must carry one.
     */
    private View.OnClickListener onMainMenuItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onMainMenuItemClicked(NavigationRootFragment.this,
                        configManager.getConfig().getMainMenu(),
                        (MenuItem) v.getTag());
            }
        }
    };

    private View.OnClickListener onSettingsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onSettingsClicked();
            }
        }
    };

    private View.OnClickListener onAuthContextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onAuthContextClicked();
            }
        }
    };

    /**
     * Needs no arguments because all content is read from the current config on each refresh.
     */
    public static NavigationRootFragment newInstance() {
        return new NavigationRootFragment();
    }

    public NavigationRootFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; refresh runs after registering, so changes made
        // while paused are shown.
        configChangeNotifier.registerForConfigChangeNotifications(this);
        refresh();
    }

    @Override
    public void onPause() {
        configChangeNotifier.unregisterForConfigChangeNotifications(this);
        super.onPause();
    }

    private void refresh() {
        final NotfallConfig config = configManager.getConfig();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Clearing first keeps repeated refreshes from stacking a second set of item views.
        mainMenuContainer.removeAllViews();

        Menu mainMenu = config.getMainMenu();
        List<MenuItem> menuItems = mainMenu.getItemsForCategories(configManager.getCurrentContentFilter());

        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem item = menuItems.get(i);
            // With three items, index 0 gets layout_main_menu_item and indexes 1 and 2 get
            // layout_main_menu_secondary_item.
            View itemView = inflater.inflate(i == 0 ? R.layout.layout_main_menu_item : R.layout.layout_main_menu_secondary_item, mainMenuContainer, false);
            itemView.setTag(item);

            // Each item gets its own TouchFeedbackDrawable built on the default background color.
            int bgColor = getResources().getColor(R.color.bg_default);
            itemView.setBackgroundDrawable(new TouchFeedbackDrawable(bgColor));

            itemView.setOnClickListener(onMainMenuItemClickListener);
            TextView titleView = itemView.findViewById(R.id.main_menu_item_title);
            titleView.setText(item.getTitle());
            titleView.setTextColor(config.getColorScheme().getColorFontDark());

            // only the first item shows an icon
            if (i == 0) {
                ImageView imageView = itemView.findViewById(R.id.main_menu_item_icon);
                imageView.setImageDrawable(fileResourceManager.getDrawableResourceForName(item.getIconResourceName()));
            }
            mainMenuContainer.addView(itemView);
        }

        // Without a username in the config, the label is emptied, the arrow hidden and the auth
        // area made unclickable.
        if (config.getInformation().getUsername() != null) {
            StringBuilder builder = new StringBuilder();
            // With an org unit described as North and username user1, the label reads North, a
            // line break, then user1; with no selected org unit it is just the username.
            OrgUnit orgUnit = configManager.getSelectedOrgUnit();
            if (orgUnit != null) {
                builder.append(orgUnit.getDescription());
                builder.append("\n");
            }
            builder.append(config.getInformation().getUsername());
            authContextLabel.setText(builder.toString());

            // The arrow and the click action appear only when more than one org unit exists; with
            // one unit the area does nothing on tap.
            if (configManager.getAllOrgUnits().size() > 1) {
                authContextArrowDownIndicator.setVisibility(View.VISIBLE);
                authContextContainer.setOnClickListener(onAuthContextClickListener);
            } else {
                authContextArrowDownIndicator.setVisibility(View.INVISIBLE);
                authContextContainer.setOnClickListener(null);
            }

        } else {
            authContextLabel.setText("");
            authContextArrowDownIndicator.setVisibility(View.INVISIBLE);
            authContextContainer.setOnClickListener(null);
        }

        // The scheme is applied to the whole fragment view after the rebuild.
        new ColorSchemeApplier(config.getColorScheme()).apply(getView());

        // MULTIPLY tints the settings and arrow images with the dark font color.
        settingsButton.setColorFilter(config.getColorScheme().getColorFontDark(), PorterDuff.Mode.MULTIPLY);
        authContextArrowDownIndicator.setColorFilter(config.getColorScheme().getColorFontDark(), PorterDuff.Mode.MULTIPLY);

        // The last argument is false because isRootFragment returns true here.
        onNavigationChangedListener.onNavigationChanged(
                this,
                config.getApplicationIconResourceName(),
                getNavigationTitle(),
                config.getKrisenszenarienIcon(),
                false,
                !isRootFragment()
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // RoboFragment injects the @InjectView fields in super.onViewCreated, so settingsButton
        // can be used only after that call.
        settingsButton.setOnClickListener(onSettingsClickListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast throws ClassCastException if the host lacks that interface; onDetach sets the
        // fields back to null, which the click listeners check.
        this.listener = (MainMenuFragmentListener)activity;
        this.configChangeNotifier = (ConfigChangeNotifier)activity;
        this.onNavigationChangedListener = (OnNavigationChangedListener)activity;
    }

    @Override
    public void onDetach() {
        this.listener = null;
        this.configChangeNotifier = null;
        this.onNavigationChangedListener = null;
        super.onDetach();
    }

    @Override
    public String getNavigationTitle() {
        // Read from the live config rather than stored, so it follows config changes.
        return configManager.getConfig().getMainMenu().getTitle();
    }

    @Override
    public boolean isRootFragment() {
        return true;
    }

    @Override
    public boolean handleBack(boolean upHint) {
        return false;
    }

    @Override
    public void onResourcesDownloaded() {
        refresh();
    }

    @Override
    public void onConfigChanged() {
        refresh();
    }

    /**
     * Refreshes because the auth label shows the selected org unit's description.
     */
    @Override
    public void onSelectedOrgUnitChanged() {
        refresh();
    }

    @Override
    public void onSelectedTeamChanged() {
    }

}
