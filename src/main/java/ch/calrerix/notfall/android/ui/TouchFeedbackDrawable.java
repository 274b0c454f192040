/*
 * Background drawable that shows a darker shade of the given color while pressed and the color
 * itself in every other state.
 */
package ch.calrerix.notfall.android.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

public class TouchFeedbackDrawable extends StateListDrawable {

    public TouchFeedbackDrawable(int backgroundColor) {
        float[] hsv = new float[]{0, 0, 0};
        Color.colorToHSV(backgroundColor, hsv);
        // pressed state uses a slightly darker shade
        hsv[2] = hsv[2] * 0.90f;
        // The pressed entry must come before the wildcard because the first matching state wins.
        // Only the HSV value is scaled, e.g. 1.0 becomes 0.9, while hue and saturation are kept.
        addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.HSVToColor(hsv)));
        addState(StateSet.WILD_CARD, new ColorDrawable(backgroundColor));
    }
}
