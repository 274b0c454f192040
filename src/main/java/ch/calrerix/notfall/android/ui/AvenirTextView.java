/*
 * TextView that applies the shared default typeface from FontUtil in every constructor, so
 * inflated and code-created instances render the same font.
 */
package ch.calrerix.notfall.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AvenirTextView extends TextView {

    public AvenirTextView(Context context) {
        super(context);
        setDefaultTypeface(context);
    }

    public AvenirTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultTypeface(context);
    }

    public AvenirTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDefaultTypeface(context);
    }

    /**
     * In edit mode (the layout preview), the view keeps the platform font and skips loading the
     * font from assets.
     */
    private void setDefaultTypeface(Context context) {
        if (!isInEditMode()) {
            setTypeface(FontUtil.getDefaultTypeface(context.getAssets()));
        }
    }
}
