package ch.calrerix.notfall.android.config;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;

import roboguice.util.Ln;

/**
 * Opens built-in resources from the "default" folder of the local assets.
 */
@Singleton
public class AssetResourceManager {

    @Inject
    private Context context;

    /**
     * Context stays null until injection fills the field.
     */
    public AssetResourceManager() { /* For Dependency Injection */ }

    public AssetResourceManager(final Context context) {
        this.context = context;
    }

    /**
     * Returns a stream of the built-in resource or null if it can not be opened.
     */
    public InputStream openResourceRepresentation(final String key) {
        final String relativePath;
        // Avoids a doubled slash: both "/a.json" and "a.json" become "default/a.json".
        if (key.startsWith("/")) {
            relativePath = "default" + key;
        } else {
            relativePath = "default/" + key;
        }
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(relativePath);
        } catch (IOException e) {
            Ln.e(e, "Failed to open built-in resource '%s' representation at: '%s'", key, relativePath);
        }
        // Null on failure. The caller owns the stream and must close it.
        return inputStream;
    }
}
