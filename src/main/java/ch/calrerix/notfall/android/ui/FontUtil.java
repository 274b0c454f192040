/*
 * Lazily loads the bundled font once and hands the same Typeface to every caller; only the
 * AssetManager passed on the first call is ever used.
 */
package ch.calrerix.notfall.android.ui;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class FontUtil {
    private static Typeface defaultTypeface;

    public static Typeface getDefaultTypeface(AssetManager assetManager) {
        if (defaultTypeface == null) {
            defaultTypeface = Typeface.createFromAsset(assetManager, "fonts/AvenirLTStd-Heavy.otf");
        }
        return defaultTypeface;
    }
}
