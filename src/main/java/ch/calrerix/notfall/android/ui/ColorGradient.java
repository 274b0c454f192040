/*
 * Linearly interpolates each ARGB channel separately between two colors for a position x in [0,
 * 1].
 */
package ch.calrerix.notfall.android.ui;

import android.graphics.Color;

@Deprecated
public class ColorGradient {
    private final int[] rgba1;
    private final int[] rgba2;

    public ColorGradient(int color1, int color2) {
        rgba1 = new int[]{Color.red(color1), Color.green(color1), Color.blue(color1), Color.alpha(color1)};
        rgba2 = new int[]{Color.red(color2), Color.green(color2), Color.blue(color2), Color.alpha(color2)};
    }

    /**
     * x outside [0, 1] throws; x = 0 returns color1 and x = 1 returns color2. Channels are
     * truncated toward zero, so x = 0.5 from red 0 to red 255 gives 0 + 255 * 0.5 = 127.5, stored
     * as 127.
     */
    public int getColor(float x) {
        if (x < 0 || x > 1) {
            throw new IllegalArgumentException("Invalid x value, needs to be in [0, 1]");
        }
        int r = (int) (rgba1[0] + ((rgba2[0] - rgba1[0]) * x));
        int g = (int) (rgba1[1] + ((rgba2[1] - rgba1[1]) * x));
        int b = (int) (rgba1[2] + ((rgba2[2] - rgba1[2]) * x));
        int a = (int) (rgba1[3] + ((rgba2[3] - rgba1[3]) * x));

        return Color.argb(a, r, g, b);
    }
}
