package ch.calrerix.notfall.android.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import roboguice.util.Ln;

/**
 * Class to handle the local storage of authentication data. Events
 * informing about a changed token are broadcasted via the Android support library's local
 * broadcast manager.
 */
@Singleton
public class AuthenticationContext {

    /**
     * These names address data already saved on devices, so changing them loses stored tokens.
     * KEY_SELECTED_TOKEN holds a single string despite its value.
     */
    private static final String SHARED_PREFS_NAME = "auth";
    private static final String KEY_SELECTED_TOKEN = "selectedTokens";
    private static final String KEY_AVAILABLE_TOKENS = "availableTokens";

    private final Context context;

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Inject
    public AuthenticationContext(final Context context) {
        this.context = context;
    }

    /**
     * True only while a token is selected; stored tokens with no selection give false.
     */
    public boolean hasAuthenticationContext() {
        return getSharedPreferences().contains(KEY_SELECTED_TOKEN);
    }

    /**
     * Clear all tokens knowledge on this device and inform running
     * activities about the change.
     */
    public void clear() {
        // Make sure the shared pref store gets updated first ...
        clearSilently();
        Ln.i("Cleared all stored tokens");

        // Then notify anyone that the token state changed
        Intent loginIntent = new Intent("ch.calrerix.notfall.android.event.TOKEN_CHANGED");
        // LocalBroadcastManager delivers only within this process.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(loginIntent);
    }

    /**
     * Clear all tokens knowledge on this device (silently, anyone who is interested
     * will not be notified).
     */
    synchronized public void clearSilently() {
        // Removes both the token set and the selection, because they are the only keys in this
        // store.
        getSharedPreferences().edit()
                .clear()     // Remove all keys
                .commit();

        Ln.i("Cleared all stored tokens");
    }

    /**
     * Remove a single authentication token from the local storage. If the token exists in the
     * store and is currently the active one, another token is selected and a token changed event
     * is broadcast so the user interface and everything else will react.
     */
    synchronized public void clearToken(final String token) {
        if (token == null) {
            throw new IllegalArgumentException("Login token can not be null");
        }
        // Work on a copy, the set returned by SharedPreferences must not be modified
        Set<String> availableTokens = new HashSet<>(getAvailableTokens());
        // An unknown token changes nothing and sends no broadcast.
        if (availableTokens.contains(token)) {
            if (token.equals(getSelectedToken())) {
                Ln.i("Clearing active authentication token");
                availableTokens.remove(token);
                // The set and the selection are written in separate commits.
                getSharedPreferences().edit()
                        .putStringSet(KEY_AVAILABLE_TOKENS, availableTokens)
                        .commit();
                // Activate the first token in the list ...
                if (availableTokens.isEmpty()) {
                    getSharedPreferences().edit()
                            .remove(KEY_SELECTED_TOKEN)
                            .commit();
                } else {
                    // HashSet order is unspecified, so which remaining token becomes active is
                    // arbitrary.
                    String newSelectedToken = availableTokens.iterator().next();
                    getSharedPreferences().edit()
                            .putString(KEY_SELECTED_TOKEN, newSelectedToken)
                            .commit();
                }
                // Sent only when the active token was removed; removing an inactive token is
                // silent.
                Intent loginIntent = new Intent("ch.calrerix.notfall.android.event.TOKEN_CHANGED");
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(loginIntent);
            } else {
                Ln.i("Clearing authentication token");
                availableTokens.remove(token);
                getSharedPreferences().edit()
                        .putStringSet(KEY_AVAILABLE_TOKENS, availableTokens)
                        .commit();
            }
        } else {
            Ln.e("Received request to clear unknown token, ignoring");
        }
    }

    /**
     * Store a login token and use it right away (in cases where there are multiple tokens, also make
     * sure the user interface gets informed about the new active authentication data).
     */
    synchronized public boolean storeLoginToken(final String token) {
        if (token == null) {
            throw new IllegalArgumentException("Login token can not be null");
        }

        boolean changed = false;
        Set<String> availableTokens = getAvailableTokens();
        // A known token is only selected again, never added a second time.
        if (availableTokens.contains(token)) { // Token exists already
            Ln.w("Received authentication token already exists, will activate");
            if (token.equals(getSelectedToken())) { // Token is already selected as well
                Ln.i("Received authentication token already selected, doing nothing");
            } else {
                getSharedPreferences().edit().putString(KEY_SELECTED_TOKEN, token).commit();
                Ln.i("Switching authentication context");
                changed = true;
            }
        } else {
            Ln.i("Received new authentication token, will activate it");
            Set<String> newAvailableTokens = new HashSet<>(availableTokens); // The original set must
                                                    // not be modified since SharedPreferences keeps
                                                    // a reference ...
            newAvailableTokens.add(token);
            // Set and selection are written in one commit.
            getSharedPreferences().edit()
                    .putStringSet(KEY_AVAILABLE_TOKENS, newAvailableTokens)
                    .putString(KEY_SELECTED_TOKEN, token)
                    .commit();
            changed = true;
        }
        // Returns true exactly when the broadcast was sent.
        if (changed) {
            Intent loginIntent = new Intent("ch.calrerix.notfall.android.event.TOKEN_CHANGED");
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(loginIntent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Change the selected active authentication token; informs the user interface if there is any.
     * The token must be available/stored.
     */
    synchronized public boolean setSelectedToken(String token) {
        // A null token clears the selection and returns true even if nothing was selected. A known
        // token returns true even when it was already selected. An unknown token writes nothing
        // and returns false. The broadcast is sent only when the selection actually changes.
        boolean changed = true;
        String oldToken = getSelectedToken();

        if (token == null) { // Reset selected token, will remove it
            getSharedPreferences().edit().remove(KEY_SELECTED_TOKEN).commit();

            // Inform only if there was a token before
            if (oldToken != null) {
                Intent loginIntent = new Intent("ch.calrerix.notfall.android.event.TOKEN_CHANGED");
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(loginIntent);
            }
        } else if (getAvailableTokens().contains(token)) {
            getSharedPreferences().edit().putString(KEY_SELECTED_TOKEN, token).commit();

            if (!token.equals(oldToken)) {
                Intent loginIntent = new Intent("ch.calrerix.notfall.android.event.TOKEN_CHANGED");
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(loginIntent);
            }
        } else {
            Ln.e("Can not switch to unknown token=<hidden>");
            changed = false;
        }

        return changed;
    }

    /**
     * Get the currently selected active token or return null.
     */
    synchronized public String getSelectedToken() {
        return getSharedPreferences().getString(KEY_SELECTED_TOKEN, null);
    }

    /**
     * List of all stored tokens.
     */
    synchronized public Set<String> getAvailableTokens() {
        // Empty set when nothing is stored. Callers must copy it before modifying it.
        return getSharedPreferences().getStringSet(KEY_AVAILABLE_TOKENS, Collections.<String>emptySet());
    }

}
