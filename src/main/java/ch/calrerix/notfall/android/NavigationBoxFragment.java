/*
 * Shows one level of a menu, stored in the fragment's arguments, as a grid of tiles. The first
 * refresh runs from a one-shot layout listener once the grid has a height, because the tile height
 * is derived from the grid's height. Later refreshes come from the activity's
 * ConfigChangeNotifier, which calls this fragment only while it is resumed. Each refresh builds a
 * new adapter from the menu items that pass the current content filter, then reports the title and
 * icons to the OnNavigationChangedListener. Tile clicks go to the activity's
 * NavigationBoxFragmentListener.
 */
package ch.calrerix.notfall.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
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

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class NavigationBoxFragment extends RoboFragment implements NavigationAwareFragment, ConfigAwareFragment {

    private static final String ARG_PARENT_MENU_ITEM = "parentMenu";
    private static final String ARG_MENU = "subMenu";
    private static final String ARG_IS_ROOT_FRAGMENT = "isRootFragment";

    private NavigationBoxFragmentListener listener;

    private ConfigChangeNotifier configChangeNotifier;

    private OnNavigationChangedListener onNavigationChangedListener;

    @Inject
    private ConfigManager configManager;

    @Inject
    private FileResourceManager fileResourceManager;

    @InjectView(R.id.grid_view)
    private GridView gridView;

    /**
     * Returns null when newInstance got no parent item or when a root refresh has cleared it.
     */
    MenuItem getParentMenuItem() {
        return getArguments().getParcelable(ARG_PARENT_MENU_ITEM);
    }

    Menu getMenu() {
        return getArguments().getParcelable(ARG_MENU);
    }

    /**
     * Only menus with the NAVIGATION_BOX layout are accepted; any other layout throws
     * IllegalArgumentException. The parent item is optional and is left out of the bundle when
     * null.
     */
    public static NavigationBoxFragment newInstance(Menu subMenu, MenuItem parentMenuItem, boolean isRootLevel) {
        if (!subMenu.getLayout().equals(MenuLayout.NAVIGATION_BOX)) {
            throw new IllegalArgumentException("Menu layout not supported: " + subMenu.getLayout());
        }
        NavigationBoxFragment fragment = new NavigationBoxFragment();

        FluentBundleBuilder argsBuilder = new FluentBundleBuilder();
        argsBuilder.setParcelable(ARG_MENU, subMenu);

        if (parentMenuItem != null) {
            argsBuilder.setParcelable(ARG_PARENT_MENU_ITEM, parentMenuItem);
        }

        argsBuilder.setBoolean(ARG_IS_ROOT_FRAGMENT, isRootLevel);

        fragment.setArguments(argsBuilder.bundle());

        return fragment;
    }

    public NavigationBoxFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_box, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuItem menuItem = (MenuItem) parent.getItemAtPosition(position);
                // The listener is null after onDetach, so a late click is ignored.
                if (listener != null) {
                    listener.onSubMenuItemClicked(NavigationBoxFragment.this, getMenu(), menuItem);
                }
            }
        });

        // The first refresh waits for layout, because getView divides the grid's height among the
        // rows.
        gridView.addOnLayoutChangeListener(gridViewLayoutChangeListener);
    }

    private View.OnLayoutChangeListener gridViewLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Removes itself, so only the first layout change triggers a refresh; later refreshes
            // come from the notifier callbacks.
            gridView.removeOnLayoutChangeListener(gridViewLayoutChangeListener);
            // this posts the call to refresh() to the message queue, so that it runs after the GridView layout change has been processed
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Notifications are delivered only between onResume and onPause.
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
        // Direct casts: the hosting activity must implement all three interfaces, or attach fails
        // with ClassCastException.
        listener = (NavigationBoxFragmentListener) activity;
        configChangeNotifier = (ConfigChangeNotifier) activity;
        onNavigationChangedListener = (OnNavigationChangedListener) activity;
    }

    @Override
    public void onDetach() {
        listener = null;
        configChangeNotifier = null;
        onNavigationChangedListener = null;
        super.onDetach();
    }

    private void refresh() {
        // The root instance swaps in the current main menu on every refresh, so a changed config
        // replaces the stored menu; sub-level instances keep the menu they were created with.
        if (isRootFragment()) {
            getArguments().putParcelable(ARG_MENU, configManager.getConfig().getMainMenu());
            getArguments().putParcelable(ARG_PARENT_MENU_ITEM, null);
        }
        // Items are filtered by the current content filter, and a new adapter replaces the old
        // one, so recycled tiles from the previous adapter are dropped.
        NavigationBoxFragment.SubMenuGridAdapter adapter = new NavigationBoxFragment.SubMenuGridAdapter(getActivity(), getMenu().getItemsForCategories(configManager.getCurrentContentFilter()));
        gridView.setAdapter(adapter);
        NotfallConfig config = configManager.getConfig();
        // Passes false for canClose, so the header shows the menu and scenario group, and enables
        // back everywhere except the root level.
        onNavigationChangedListener.onNavigationChanged(this, config.getApplicationIconResourceName(), getNavigationTitle(), config.getKrisenszenarienIcon(), false, !isRootFragment());
    }

    @Override
    public String getNavigationTitle() {
        return getMenu().getTitle();
    }

    @Override
    public boolean isRootFragment() {
        return getArguments().getBoolean(ARG_IS_ROOT_FRAGMENT);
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

    @Override
    public void onSelectedOrgUnitChanged() {
        refresh();
    }

    /**
     * A team change doesn't affect this grid, so nothing is refreshed.
     */
    @Override
    public void onSelectedTeamChanged() {
    }

    public interface NavigationBoxFragmentListener {
        public void onSubMenuItemClicked(NavigationBoxFragment source, Menu menu, MenuItem clickedMenuItem);
    }

    /**
     * Adapter for the grid view of menu items
     */
    private class SubMenuGridAdapter extends ArrayAdapter<MenuItem> {

        /**
         * Vertical gap between rows, read once from the grid_view_spacing dimension; used to
         * subtract the gaps from the grid height.
         */
        private int gridViewSpacingPixels;
        private ColorSchemeApplier colorSchemeApplier;

        /**
         * The resource id -1 is never used, because getView inflates its own tile layout. The
         * blank item is added to the same list the adapter was given, so the padding shows as an
         * extra empty tile, e.g. 5 items become 6.
         */
        public SubMenuGridAdapter(Context context, List<MenuItem> items) {
            super(context, -1, items);
            if (items.size() % 2 != 0) {
                // The menu has an odd number of items to display. Add one empty item for padding.
                items.add(new MenuItem());
            }
            gridViewSpacingPixels = context.getResources().getDimensionPixelSize(R.dimen.grid_view_spacing);
            colorSchemeApplier = new ColorSchemeApplier(configManager.getConfig().getColorScheme());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int numColumns = ((GridView) parent).getNumColumns();
            // Rounds count / columns to the nearest whole number, e.g. 6 items in 2 columns gives
            // floor(3.0 + 0.5) = 3 rows.
            int numRows = (int) Math.floor(getCount() / (float) numColumns + 0.5F);

            MenuItem menuItem = getItem(position);

            View gridViewItemLayout = convertView;

            if (gridViewItemLayout == null) {
                gridViewItemLayout = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_navigation, parent, false);
                // Sizing happens only when a tile is first inflated; recycled tiles keep their
                // earlier height. Example: a grid 900 px high with 3 rows and 10 px spacing gives
                // 900 - 20 = 880, so each tile is at least 293 px high.
                int availableHeight = parent.getHeight() - (numRows - 1) * gridViewSpacingPixels;
                gridViewItemLayout.setMinimumHeight(availableHeight / numRows);

                // Each new tile gets a touch-feedback background in the scheme's light background
                // color; recycled tiles keep the background they already have.
                gridViewItemLayout.setBackgroundDrawable(new TouchFeedbackDrawable(colorSchemeApplier.getColorScheme().getColorBgLight()));
            }

            TextView titleText = gridViewItemLayout.findViewById(R.id.sub_menu_item_title);
            titleText.setText(menuItem.getTitle());

            // Colors are applied to the title on every bind, so a recycled tile takes the current
            // scheme's text colors.
            colorSchemeApplier.apply(titleText);

            ImageView iconImage = gridViewItemLayout.findViewById(R.id.sub_menu_item_icon);
            // The icon is looked up by name on every bind, including for the blank padding item.
            iconImage.setImageDrawable(fileResourceManager.getDrawableResourceForName(menuItem.getIconResourceName()));

            return gridViewItemLayout;
        }
    }
}
