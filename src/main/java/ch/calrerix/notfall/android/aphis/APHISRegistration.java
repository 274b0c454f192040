package ch.calrerix.notfall.android.aphis;

import android.content.Context;
import android.net.Uri;

import ch.calrerix.notfall.android.R;
import ch.calrerix.notfall.android.util.DeviceHelper;

import com.alvenor.aphis.AphisClient;
import com.alvenor.aphis.AphisClientException;
import com.alvenor.aphis.DeviceInfo;

import roboguice.util.Ln;

/**
 * Static helper class to register and update devices on APHIS.
 */
public class APHISRegistration {

    private static final int MAX_RETRIES = 10;

    /**
     * Build and appbuild are both filled from the app's version code.
     */
    static DeviceInfo buildDeviceInfo(final String registrationId, final Context applicationContext) {
        // Create DeviceInfo record like expected by the server
        DeviceInfo deviceInfo = new DeviceInfo();

        deviceInfo.setDeviceid(DeviceHelper.getDeviceId(applicationContext));
        deviceInfo.setToken(registrationId);
        deviceInfo.setDevicetype(1);
        deviceInfo.setAppversion(DeviceHelper.getAppVersionName(applicationContext));
        deviceInfo.setBuild(DeviceHelper.getAppVersionCode(applicationContext));
        deviceInfo.setAppbuild(DeviceHelper.getAppVersionCode(applicationContext));
        deviceInfo.setModel(DeviceHelper.getSystemModel());
        deviceInfo.setSyslanguage(DeviceHelper.getSystemLanguage());
        deviceInfo.setApplanguage(DeviceHelper.getAppLanguage(applicationContext));
        deviceInfo.setSysname(DeviceHelper.getPlatformName());
        deviceInfo.setSysversion(DeviceHelper.getSystemVersion());

        return deviceInfo;
    }

    /**
     * Register the device on APHIS. This implementation uses exponential backoff to deal with
     * temporary server availability problems; if it ultimately fails to register after
     * {@link #MAX_RETRIES} retries an AphisClientException is thrown.
     */
    public static void register(final String gcmRegistrationId, final Uri pushServiceUrl,
                                final Context applicationContext) throws Exception {
        // Checked before any network call so a null ID fails at once rather than after the
        // retries.
        if (gcmRegistrationId == null) {
            throw new IllegalArgumentException("GCM registration ID must not be null");
        }

        DeviceInfo deviceInfo = APHISRegistration.buildDeviceInfo(gcmRegistrationId,
                applicationContext);

        Ln.i("Attempting to register GCM ID '%s' (deviceInfo: %s)", gcmRegistrationId,
                deviceInfo.toString());

        // The wait doubles after each failure and starts only after the first failure. The first
        // wait is therefore 2 s, then 4, 8 and so on up to 1024 s. With MAX_RETRIES = 10 there are
        // 11 attempts and 2046 s of waiting before giving up.
        int tries = 0;
        int sleepSeconds = 1;
        while (true) {
            if (tries > 0) {
                try {
                    Thread.sleep(sleepSeconds * 1000);
                } catch (InterruptedException e) {
                    // An interrupt ends the registration; the thread keeps its interrupted status.
                    Ln.e(e, "Got interrupted during exponential backoff");
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }

            try {
                // A new client is created for every attempt.
                AphisClient aphisClient = new AphisClient(pushServiceUrl.toString(),
                        applicationContext.getString(R.string.aphis_app_id));
                aphisClient.registerDevice(deviceInfo);
            } catch (AphisClientException ex) {
                if (tries >= MAX_RETRIES) {
                    Ln.e(ex, "Maximum number of retries reached, giving up");
                    // Only AphisClientException is retried; any other exception leaves the loop on
                    // the first attempt.
                    throw ex;
                }

                Ln.e(ex, "Failed to update registration on APHIS, will try later (exponential backoff)");
                tries++;
                sleepSeconds *= 2;
                continue;
            }

            // If the execution reaches here, then the registration succeeded.
            Ln.i("Done updating GCM registration on APHIS");
            break;
        }
    }

}
