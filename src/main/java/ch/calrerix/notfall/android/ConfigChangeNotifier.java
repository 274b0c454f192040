package ch.calrerix.notfall.android;

/**
 * Forwards configuration events to the fragments registered while they are resumed.
 */
public interface ConfigChangeNotifier {

    void registerForConfigChangeNotifications(ConfigAwareFragment fragment);

    void unregisterForConfigChangeNotifications(ConfigAwareFragment fragment);
}
