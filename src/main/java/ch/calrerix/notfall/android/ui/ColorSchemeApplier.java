/*
 * Colors views according to their tags: a String tag such as "colorScheme:bgDark,fgLight" names
 * scheme entries to apply to that view. Starting from a root, the tree is walked depth-first with
 * each parent handled before its children. Each qualifier maps to a background or foreground color
 * from the ColorScheme fixed at construction. Views with no tag, a non-String tag or another
 * prefix are left untouched.
 */
package ch.calrerix.notfall.android.ui;

import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.calrerix.notfall.android.config.ColorScheme;

import roboguice.util.Ln;

public class ColorSchemeApplier {

    private final ColorScheme colorScheme;

    public ColorSchemeApplier(ColorScheme colorScheme) {
        this.colorScheme = colorScheme;
    }

    public void apply(View view) {
        apply(view, true);
    }

    /**
     * With recursively false only the given view is processed, even if it is a ViewGroup.
     */
    public void apply(View view, boolean recursively) {
        processTag(view);
        if (recursively && view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                apply(viewGroup.getChildAt(i), recursively);
            }
        }
    }

    private void processTag(View view) {
        if (view.getTag() instanceof String) {
            String tag = (String) view.getTag();
            if (tag.startsWith("colorScheme:")) {
                // The split is on bare commas without trimming, so "bgDark, fgLight" yields "
                // fgLight", which falls to the default branch and is only logged.
                String[] qualifiers = tag.substring(tag.indexOf(':') + 1).split(",");
                for (String qualifier : qualifiers) {
                    // Qualifiers apply in tag order, so for "bgDark,bgLight" the light background
                    // wins.
                    applyQualifier(view, qualifier);
                }
            }
        }
    }

    private void applyQualifier(View view, String qualifier) {
        switch (qualifier) {
            case "bgDark":
                applyBackgroundColor(view, colorScheme.getColorBgDark());
                break;
            case "bgLight":
                applyBackgroundColor(view, colorScheme.getColorBgLight());
                break;
            case "bgEmergency":
                applyBackgroundColor(view, colorScheme.getColorBgNotfall());
                break;
            case "fgLight":
                applyForegroundColor(view, colorScheme.getColorFontLight());
                break;
            case "fgDark":
                applyForegroundColor(view, colorScheme.getColorFontDark());
                break;
            default:
                Ln.w("Unknown colorScheme qualifier: %s", qualifier);
                break;
        }
    }

    private void applyBackgroundColor(View view, int color) {
        view.setBackgroundColor(color);
    }

    /**
     * Foreground means text color for a TextView (subclasses such as Button included) and a
     * multiply tint for an ImageView. For any other view it sets the background, which overwrites
     * a bg qualifier applied earlier in the same tag.
     */
    private void applyForegroundColor(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        } else {
            view.setBackgroundColor(color);
        }
    }

    public ColorScheme getColorScheme() {
        return colorScheme;
    }
}
