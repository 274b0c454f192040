/*
 * Registers the current Firebase token with the push service in the background, using the push
 * service URL from the configuration. The result is true only when a token exists and registration
 * does not throw.
 */
package ch.calrerix.notfall.android;

import android.content.Context;
import android.os.AsyncTask;

import ch.calrerix.notfall.android.aphis.APHISRegistration;
import ch.calrerix.notfall.android.config.ConfigManager;

import com.google.firebase.iid.FirebaseInstanceId;

import roboguice.RoboGuice;
import roboguice.util.Ln;

public class NotfallTokenRegisterService extends AsyncTask<Context, Integer, Boolean> {

    @Override
    protected Boolean doInBackground(Context... contexts) {
        // The task must be executed with exactly one Context, which is used for both injection and
        // registration.
        if (contexts.length != 1) {
            throw new IllegalArgumentException("only 1 context suppported");
        }
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        // A null token skips the server call and returns false.
        if (fcmToken != null) {
            try {
                ConfigManager configManager = RoboGuice.getInjector(contexts[0]).getInstance(ConfigManager.class);
                APHISRegistration.register(fcmToken, configManager.getConfig().getPushServiceUrl(), contexts[0]);
                Ln.i("Token successfully registred with server.");
                return true;
            } catch (Exception e) {
                Ln.e(e, "Could not register token with server.");
            }
        }
        return false;
    }
}
