package ch.calrerix.notfall.android;

/**
 * A fragment that refreshes itself when the configuration or the selection changes.
 */
public interface ConfigAwareFragment {

    void onResourcesDownloaded();

    void onConfigChanged();

    void onSelectedOrgUnitChanged();

    void onSelectedTeamChanged();
}
