/*
 * Builds and shows one-button alert dialogs. The positive button gets a null listener, so a tap
 * only dismisses the dialog. The error form has no title; the info form adds one above the
 * message.
 */
package ch.calrerix.notfall.android.ui;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows simple alert dialogs with a single button that closes them.
 */
public class AlertDialogUtil {

    /**
     * Only the static helpers are meant to be used, so no instances are made.
     */
    private AlertDialogUtil() {}

    public static void showErrorMessage(Context context, String message, String buttonText) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(buttonText, null)
                .show();
    }

    public static void showInfoMessage(Context context, String title, String message, String buttonText) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, null)
                .show();
    }
}
