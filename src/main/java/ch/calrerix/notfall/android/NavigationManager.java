package ch.calrerix.notfall.android;

/**
 * Closes the screen or popup currently shown.
 */
public interface NavigationManager {

    void onCloseClicked();
}
