package ch.calrerix.notfall.android;

/**
 * Told by the displayed fragment what the header bar should show.
 */
public interface OnNavigationChangedListener {

    void onNavigationChanged(NavigationAwareFragment fragment, String applicationIcon, String title,
                             String scenarioSwitcherIcon, boolean canClose, boolean canGoBack);
}
