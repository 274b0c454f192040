/*
 * Shows one level of a configured menu as a list, for menus whose layout is NAVIGATION or
 * NAVIGATION_THEMA, with the menu and an optional parent item carried in the fragment arguments.
 * The host activity must implement the listener, config-change and navigation-change interfaces,
 * since onAttach casts it to all three. Between onResume and onPause the fragment is registered
 * for config notifications. Each refresh, from resume, a config change or a finished resource
 * download, redraws the themed header, recolors the view, rebuilds the adapter from the current
 * content filter and reports the title to the navigation listener. Item clicks go to the host
 * together with this menu.
 */
package ch.calrerix.notfall.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.FileResourceManager;
import ch.calrerix.notfall.android.config.Menu;
import ch.calrerix.notfall.android.config.MenuItem;
import ch.calrerix.notfall.android.config.MenuLayout;
import ch.calrerix.notfall.android.config.NotfallConfig;
import ch.calrerix.notfall.android.ui.ColorSchemeApplier;
import ch.calrerix.notfall.android.ui.TouchFeedbackDrawable;
import ch.calrerix.notfall.android.util.FluentBundleBuilder;

import com.google.inject.Inject;

import java.util.List;

import roboguice.fragment.RoboListFragment;

public class NavigationFragment extends RoboListFragment implements
        NavigationAwareFragment, ConfigAwareFragment {

    /**
     * Implemented by the host activity; it receives the tapped item together with the menu it
     * belongs to.
     */
    public interface NavigationFragmentListener {
        void onSubMenuItemClicked(NavigationFragment navigationFragment, Menu menu, MenuItem subMenuItem);
    }

    private ConfigChangeNotifier configChangeNotifier;

    private OnNavigationChangedListener onNavigationChangedListener;

    private NavigationFragmentListener listener;

    /**
     * Bundle keys for the arguments that newInstance writes and getParentMenuItem and getMenu read
     * back.
     */
    private static final String ARG_PARENT_MENU_ITEM = "parentMenu";
    private static final String ARG_MENU = "subMenu";

    @Inject private ConfigManager configManager;

    @Inject
    private FileResourceManager fileResourceManager;

    /**
     * Null when newInstance got no parent item, because the key is then never written.
     */
    MenuItem getParentMenuItem() {
        return getArguments().getParcelable(ARG_PARENT_MENU_ITEM);
    }

    Menu getMenu() {
        return getArguments().getParcelable(ARG_MENU);
    }

    /**
     * Rejects any other layout with IllegalArgumentException, so onCreateView and onViewCreated
     * can count on one of the two supported layouts. Menu and parent live in the arguments bundle
     * rather than in fields, so they can be read again after the fragment is recreated from saved
     * state.
     */
    public static NavigationFragment newInstance(Menu menu, MenuItem parentMenuItem) {

        if (!menu.getLayout().equals(MenuLayout.NAVIGATION) &&
                !menu.getLayout().equals(MenuLayout.NAVIGATION_THEMA)) {
            throw new IllegalArgumentException("Menu layout not supported: " + menu.getLayout());
        }

        NavigationFragment fragment = new NavigationFragment();
        FluentBundleBuilder argsBuilder = new FluentBundleBuilder();
        argsBuilder.setParcelable(ARG_MENU, menu);

        if (parentMenuItem != null) {
            argsBuilder.setParcelable(ARG_PARENT_MENU_ITEM, parentMenuItem);
        }

        fragment.setArguments(argsBuilder.bundle());
        return fragment;
    }

    public NavigationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The layout picked here must match the branches in onViewCreated and refresh; the
        // exception covers arguments that were not built through newInstance.
        if (getMenu().getLayout().equals(MenuLayout.NAVIGATION))  {
            view = inflater.inflate(R.layout.fragment_navigation, container, false);
        } else if (getMenu().getLayout().equals(MenuLayout.NAVIGATION_THEMA)) {
            view = inflater.inflate(R.layout.fragment_navigation_thema, container, false);
        }
        else
        {
            throw new IllegalStateException("unsupported layout encountered");
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The themed variant uses the dark font color as divider and leaves the list background as
        // it is; the plain variant uses the default background color as divider, on a light
        // background from the color scheme.
        if (getMenu().getLayout().equals(MenuLayout.NAVIGATION_THEMA))  {
            getListView().setDivider(new ColorDrawable(configManager.getConfig().getColorScheme().getColorFontDark()));
        } else {
            getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.bg_default)));
            getListView().setBackgroundColor(configManager.getConfig().getColorScheme().getColorBgLight());
        }
        // Height is set after the divider drawable because ListView.setDivider resets the height
        // to the drawable's intrinsic height, which is -1 for a ColorDrawable.
        getListView().setDividerHeight(getResources().getDimensionPixelSize(R.dimen.divider_size));

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so notifications arrive only while the fragment
        // is resumed; refresh then picks up changes made while it was paused.
        configChangeNotifier.registerForConfigChangeNotifications(this);
        refresh();
    }

    @Override
    public void onPause() {
        configChangeNotifier.unregisterForConfigChangeNotifications(this);
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each cast throws ClassCastException if the host activity lacks that interface; onDetach
        // clears the references again.
        this.listener = (NavigationFragmentListener)activity;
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

    private void refresh() {
        Menu menu = getMenu();

        if (menu.getLayout().equals(MenuLayout.NAVIGATION_THEMA)) {

            // The menu's own icon comes first and the parent item's icon is the fallback, so a
            // themed submenu without an icon shows the icon of the item that opened it. If neither
            // has one, the header icon is left unchanged.
            if (menu.getIconResourceName() != null) {
                ImageView parentMenuIcon = getView().findViewById(R.id.header_icon);
                parentMenuIcon.setImageDrawable(fileResourceManager.getDrawableResourceForName(menu.getIconResourceName()));
            } else if (getParentMenuItem() != null && getParentMenuItem().getIconResourceName() != null) {
                ImageView parentMenuIcon = getView().findViewById(R.id.header_icon);
                parentMenuIcon.setImageDrawable(fileResourceManager.getDrawableResourceForName(getParentMenuItem().getIconResourceName()));
            }

            // A null subtitle leaves the header title as it was instead of clearing it.
            if (menu.getSubTitle() != null) {
                TextView subTitle = getView().findViewById(R.id.header_title);
                subTitle.setText(menu.getSubTitle());
            }
        }

        new ColorSchemeApplier(configManager.getConfig().getColorScheme()).apply(getView());

        // A new adapter is built on every refresh, so a changed content filter or config shows up
        // in the list.
        setListAdapter(new SubMenuListAdapter(getActivity(),
                menu.getLayout(),
                menu.getItemsForCategories(configManager.getCurrentContentFilter())));

        NotfallConfig config = configManager.getConfig();
        // The last argument is true here because isRootFragment returns false for this fragment.
        onNavigationChangedListener.onNavigationChanged(
                this,
                config.getApplicationIconResourceName(),
                getNavigationTitle(),
                config.getKrisenszenarienIcon(),
                false,
                !isRootFragment()
        );
    }

    /**
     * Its row layout is fixed per instance, so a recycled convertView has the same row layout as a
     * freshly inflated one.
     */
    private class SubMenuListAdapter extends ArrayAdapter<MenuItem> {

        private final MenuLayout itemLayout;
        private ColorSchemeApplier colorSchemeApplier;

        public SubMenuListAdapter(Context context, MenuLayout itemLayout, List<MenuItem> items) {
            // -1 is passed as the row resource because getView below inflates its rows itself.
            super(context, -1, items);
            this.itemLayout = itemLayout;
            // The color scheme is read once when the adapter is built; a later scheme change
            // reaches the rows through the new adapter that refresh creates.
            this.colorSchemeApplier = new ColorSchemeApplier(NavigationFragment.this.configManager.getConfig().getColorScheme());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MenuItem item = getItem(position);
            View itemView = convertView;
            if (itemView == null) {
                if (MenuLayout.NAVIGATION.equals(itemLayout))  {
                    itemView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_navigation, parent, false);
                } else {
                    itemView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_navigation_thema, parent, false);
                }
            }

            TextView titleView = itemView.findViewById(R.id.sub_menu_item_title);
            titleView.setText(item.getTitle());
            colorSchemeApplier.apply(titleView);

            // Only plain rows get a touch feedback background in the light background color;
            // themed rows keep the background from their layout.
            if (itemLayout.equals(MenuLayout.NAVIGATION)) {
                itemView.setBackgroundDrawable(new TouchFeedbackDrawable(colorSchemeApplier.getColorScheme().getColorBgLight()));
            }

            ImageView iconView = itemView.findViewById(R.id.sub_menu_item_icon);
            // Called for every item, whether or not it names an icon resource.
            iconView.setImageDrawable(fileResourceManager.getDrawableResourceForName(item.getIconResourceName()));

            return itemView;
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Clicks after onDetach are dropped, because listener is null then.
        MenuItem item = (MenuItem) l.getItemAtPosition(position);
        if (listener != null) {
            listener.onSubMenuItemClicked(this, getMenu(), item);
        }
    }

    @Override
    public String getNavigationTitle() {
        return getMenu().getTitle();
    }

    @Override
    public boolean isRootFragment() {
        return false;
    }

    @Override
    public boolean handleBack(boolean upHint) {
        // Returning false leaves back handling to the caller.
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
     * Org unit and team changes don't affect this list, so they trigger no refresh.
     */
    @Override
    public void onSelectedOrgUnitChanged() {
    }

    @Override
    public void onSelectedTeamChanged() {
    }
}
