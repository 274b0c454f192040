package ch.calrerix.notfall.android.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import roboguice.util.Ln;

/**
 * A convenience class that makes it easy to listen for the different
 * config-related events. These events are also used by the <tt>ConfigManager</tt>.
 *
 * You should listen to these events if your Activity/application must react
 * to a configuration change.
 */
public abstract class ConfigUpdateReceiver extends BroadcastReceiver {
    /**
     * These action strings must stay identical to the ones added in registerReceiver and handled
     * in onReceive.
     */
    public static final String CONFIG_UPDATED = "ch.calrerix.notfall.android.event.CONFIG_UPDATED";
    public static final String TOKEN_CHANGED = "ch.calrerix.notfall.android.event.TOKEN_CHANGED";
    public static final String ORG_UNIT_CHANGED = "ch.calrerix.notfall.android.event.ORG_UNIT_CHANGED";
    public static final String TEAM_CHANGED = "ch.calrerix.notfall.android.event.TEAM_CHANGED";
    public static final String REGISTRATION_FAILED = "ch.calrerix.notfall.android.event.REGISTRATION_FAILED";
    public static final String VERSION_CHECK_REQUIRED = "ch.calrerix.notfall.android.event.VERSION_CHECK_REQUIRED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A switch on a String throws NullPointerException if the intent has no action. Unknown
        // actions are only logged.
        switch(action) {
        case CONFIG_UPDATED:
            onConfigUpdated();
            break;
        case TOKEN_CHANGED:
            onTokenChanged();
            break;
        case ORG_UNIT_CHANGED:
            onOrgUnitChanged();
            break;
        case TEAM_CHANGED:
        	onTeamChanged();
        	break;
        case VERSION_CHECK_REQUIRED:
            onVersionCheckRequired();
            break;
        case REGISTRATION_FAILED:
            onRegistrationFailed();
            break;
        default:
            Ln.w("No such action: " + action);
        }
    }

    /**
     * Register the receiver to listen to the config events.
     *
     * You will have to use a LocalBroadcastManager, because we do not report
     * these messages to the outside world.
     *
     * We also cannot get any background events if you use this method - so you
     * should not use it if you want to receive these events at any time.
     */
    public void registerReceiver(LocalBroadcastManager lbm) {
        // Every action handled in onReceive must be added here, otherwise it is never delivered.
        IntentFilter intentFilter = new IntentFilter(CONFIG_UPDATED);
        intentFilter.addAction(TOKEN_CHANGED);
        intentFilter.addAction(ORG_UNIT_CHANGED);
        intentFilter.addAction(TEAM_CHANGED);
        intentFilter.addAction(VERSION_CHECK_REQUIRED);
        intentFilter.addAction(REGISTRATION_FAILED);
        
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        lbm.registerReceiver(this, intentFilter);
    }

    /**
     * Conversely, unregister the receiver.
     */
    public void unregisterReceiver(LocalBroadcastManager lbm) {
        // Removes every filter registered for this receiver.
        lbm.unregisterReceiver(this);
    }

    /**
     * LocalBroadcastManager calls these on the main thread.
     */
    public abstract void onVersionCheckRequired();
    public abstract void onRegistrationFailed();
    public abstract void onConfigUpdated();
    public abstract void onTokenChanged();
    public abstract void onOrgUnitChanged();
    public abstract void onTeamChanged();
}
