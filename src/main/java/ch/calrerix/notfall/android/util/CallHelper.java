/*
 * Recognises tel: URIs and hands them to the system dialer through an ACTION_DIAL intent;
 * dialNumber checks the scheme with isTelUri first and throws IllegalArgumentException for
 * anything else.
 */
package ch.calrerix.notfall.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CallHelper {

    public static boolean isTelUri(Uri actionUri) {
        // A null URI gives false, and the scheme match is case-sensitive, so only lowercase "tel"
        // passes.
        return actionUri != null && "tel".equals(actionUri.getScheme());
    }

    public static boolean isTelUrl(String url) {
        return isTelUri(Uri.parse(url));
    }

    public static void dialNumber(Context context, Uri telUri) {
        if (!isTelUri(telUri)) {
            throw new IllegalArgumentException("Not a tel uri: " + telUri);
        }

        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse(telUri.toString()));
        context.startActivity(callIntent);
    }
}
