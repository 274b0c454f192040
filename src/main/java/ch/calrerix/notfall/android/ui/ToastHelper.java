package ch.calrerix.notfall.android.ui;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    private ToastHelper() {}

    /**
     * Returns the toast unshown; the caller calls show().
     */
    public static Toast makeToast(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
