/*
 * Gathers device and app facts from Android: an ID from ANDROID_ID unless it equals a known shared
 * value, the app version name and code from the PackageManager, platform, language, OS release and
 * model strings, and the display density mapped to a scale, a high-res flag and an index from 1 to
 * 3. Each method is static and independent. The three display methods repeat the same lookup of
 * the default display metrics before switching on densityDpi.
 */
package ch.calrerix.notfall.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import ch.calrerix.notfall.android.R;

import java.util.Locale;

import roboguice.util.Ln;

public class DeviceHelper {
  /**
   * Value of ANDROID_ID that is "well known" -> common for some devices! Such devices will use TelephonyManager instead for their ID.
   */
  private static final String WELL_KNOWN_NON_UNIQUE_DEVICE_ID = "9774d56d682e549c";

  /**
   * Retrieves the unique device id.
   *
   * @param context the application context
   * @return the unique device id
   */
  public static String getDeviceId(Context context) {
    String uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    // equals is called on the constant, so a null ANDROID_ID does not throw and is returned as it
    // is.
    if (WELL_KNOWN_NON_UNIQUE_DEVICE_ID.equals(uniqueId)) {
      // Use telephony manager ID instead
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      // Only reached for the shared value, which is then replaced by whatever TelephonyManager
      // returns.
      uniqueId = tm.getDeviceId();
    }

    return uniqueId;
  }

  public static String getAppVersionName(final Context applicationContext) {
    // N/A is returned when the package lookup fails, after the error is logged.
    String version = "N/A";

    try {
      PackageManager manager = applicationContext.getPackageManager();
      PackageInfo info = manager.getPackageInfo(applicationContext.getPackageName(), 0);
      version = info.versionName;
    } catch (NameNotFoundException e) {
      Ln.e(e, "Failed to lookup package name/version");
    }

    return version;
  }

  public static int getAppVersionCode(final Context applicationContext) {
    // -1 marks a failed lookup, in the same way as N/A in getAppVersionName.
    int version = -1;

    try {
      PackageManager manager = applicationContext.getPackageManager();
      PackageInfo info = manager.getPackageInfo(applicationContext.getPackageName(), 0);
      version = info.versionCode;
    } catch (NameNotFoundException e) {
      Ln.e(e, "Failed to lookup package name/version");
    }

    return version;
  }

  public static String getPlatformName() {
    return "Android";
  }

  public static String getSystemLanguage() {
    // Gives the default locale's language code, which may differ from the app_language resource
    // value returned by getAppLanguage.
    return Locale.getDefault().getLanguage();
  }

  public static String getAppLanguage(final Context context) {
    return context.getResources().getString(R.string.app_language);
  }

  public static String getSystemVersion() {
    return Build.VERSION.RELEASE;
  }

  public static String getSystemModel() {
    return Build.MODEL;
  }

  public static float getDisplayScale(final Context context) {
    // 2.0 is kept for any densityDpi the switch does not list, such as DENSITY_TV.
    float displayScale = 2.0f; // default scale

    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(displayMetrics);

    // Maps each bucket to its multiple of medium density; e.g. DENSITY_HIGH gives 1.5.
    switch (displayMetrics.densityDpi) {
      case DisplayMetrics.DENSITY_LOW:
        displayScale = 0.75f;
        break;
      case DisplayMetrics.DENSITY_MEDIUM:
        displayScale = 1.0f;
        break;
      case DisplayMetrics.DENSITY_HIGH:
        displayScale = 1.5f;
        break;
      case DisplayMetrics.DENSITY_XHIGH:
        displayScale = 2.0f;
        break;
      case DisplayMetrics.DENSITY_XXHIGH:
        displayScale = 3.0f;
        break;
      case DisplayMetrics.DENSITY_XXXHIGH:
        displayScale = 4.0f;
        break;
    }

    return displayScale;
  }

  public static boolean isHighResDisplay(final Context context) {
    boolean isHighRes = false;

    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(displayMetrics);

    // Only low and medium count as not high-res; every other value, including ones above xxxhigh,
    // falls to true.
    switch (displayMetrics.densityDpi) {
      case DisplayMetrics.DENSITY_LOW:
      case DisplayMetrics.DENSITY_MEDIUM:
        isHighRes = false;
        break;
      default:
        isHighRes = true;
    }

    return isHighRes;
  }

  /**
   * Retrieves the density scale index of the current screen, based on the
   * screen density:
   * <ul>
   * <li>scale index 1: low and medium density</li>
   * <li>scale index 2: high and extra-high density</li>
   * <li>scale index 3: any other density</li>
   * </ul>
   *
   * @return the density scale index
   */
  public static int getDisplayScaleIndex(final Context context) {
    int scale = 1;

    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics displayMetrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(displayMetrics);

    // Example: DENSITY_XXHIGH matches neither listed group, so it goes to default and gives 3.
    switch (displayMetrics.densityDpi) {
      case DisplayMetrics.DENSITY_LOW:
      case DisplayMetrics.DENSITY_MEDIUM:
        scale = 1;
        break;
      case DisplayMetrics.DENSITY_HIGH:
      case DisplayMetrics.DENSITY_XHIGH:
        scale = 2;
        break;
      default:
        scale = 3;
    }

    return scale;
  }
}
