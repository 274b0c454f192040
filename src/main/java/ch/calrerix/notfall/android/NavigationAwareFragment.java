package ch.calrerix.notfall.android;

/**
 * A screen in the fragment container that takes part in the header bar's navigation.
 */
public interface NavigationAwareFragment {

    String getNavigationTitle();

    boolean isRootFragment();

    /**
     * @param upHint true when the header's back button was pressed, false for the back key
     * @return true if the fragment handled the back request itself
     */
    boolean handleBack(boolean upHint);
}
