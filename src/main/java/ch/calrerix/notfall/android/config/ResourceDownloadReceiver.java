/*
 * Base receiver that turns a local broadcast carrying ACTION into a call to onResourcesDownloaded.
 * Subclasses implement that callback and register or unregister themselves on a
 * LocalBroadcastManager.
 */
package ch.calrerix.notfall.android.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base class for receiving an Event indicating that resources were downloaded.
 */
public abstract class ResourceDownloadReceiver extends BroadcastReceiver {

    /**
     * Built from the canonical class name. A sender must broadcast this exact action for the
     * filter made in registerReceiver to match.
     */
    public static final String ACTION = ResourceDownloadReceiver.class.getCanonicalName() +
            ".ACTION_RESOURCE_DOWNLOADED";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The intent's extras are ignored; only the arrival of the event matters.
        onResourcesDownloaded();
    }


    public void registerReceiver(final LocalBroadcastManager localBroadcastManager) {
        localBroadcastManager.registerReceiver(this, new IntentFilter(ACTION));
    }

    public void unregisterReceiver(final LocalBroadcastManager localBroadcastManager) {
        localBroadcastManager.unregisterReceiver(this);
    }

    public abstract void onResourcesDownloaded();

}
