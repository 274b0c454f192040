/*
 * Keeps downloaded resources on disk, one directory per authentication token, using "default" when
 * the token is null. The hash of each stored representation is recorded in a private
 * SharedPreferences file under the key "<token>_hash_<path>". storeResource writes a file and then
 * its hash, hasResourceRepresentation compares that hash with the config's, and cleanResources
 * deletes files the given Resources no longer list. Reads go through
 * openResourceRepresentationStream, which uses the currently selected token and falls back to
 * built-in assets; getDrawableResourceForName adds config lookup and density-aware bitmap
 * decoding. The three injected fields are set by Guice after construction, so the constructor must
 * not use them.
 */
package ch.calrerix.notfall.android.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import ch.calrerix.notfall.android.R;
import ch.calrerix.notfall.android.auth.AuthenticationContext;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import roboguice.util.Ln;

/**
 * Resource manager able to retrieve external resources from files
 * downloaded from config.json from server.
 */
@Singleton
public class FileResourceManager {

    private static final String RESOURCES_DIR = "resources";
    private static final String RESOURCES_PREFS_NAME = "resources";
    /**
     * Hash keys are built as token + "_" + this prefix + representation path, e.g.
     * "default_hash_img/logo.png". storeResource, getHashForResourceRepresentation and
     * cleanResources must build them identically.
     */
    private static final String RESOURCES_PREFS_HASH_PREFIX = "hash_";


    private Context context;
    /**
     * Filled lazily by getDisplayMetrics and then reused.
     */
    private DisplayMetrics displayMetrics;

    @Inject
    private AssetResourceManager assetResourceManager;

    @Inject
    private AuthenticationContext authenticationContext;

    @Inject
    private ConfigManager configManager;


    @Inject
    public FileResourceManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls don't both fill the shared instance. The display
     * density is read once and cached for the life of this singleton.
     */
    private synchronized DisplayMetrics getDisplayMetrics() {
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
        }

        return displayMetrics;
    }

    /**
     * Returns the root that holds every token's directory. When use_sdcard_for_resources is
     * non-zero, the root is a public folder under Downloads, and unmounted external storage throws
     * IllegalStateException. Otherwise it is the app-private directory from getDir, which creates
     * it if needed.
     */
    private File getRootDir() {
        // To enable easier inspection of resources for debugging, use public
        // memory on SD card in debug mode for resources
        final boolean useSdCard = context.getResources().getInteger(R.integer.use_sdcard_for_resources) != 0;
        File rootDir;

        if (useSdCard) {
            String storageState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(storageState)) {
                rootDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ch.calrerix.notfall.android-resources");
                rootDir.mkdirs();
            } else {
                throw new IllegalStateException("Error accessing external storage in debug build, media is not mounted");
            }
        } else {
            rootDir = context.getDir(RESOURCES_DIR, Context.MODE_PRIVATE);
        }

        return rootDir;
    }

    /**
     * A null token maps to the "default" subdirectory, the same name the hash keys use for null
     * tokens. The directory isn't created here; storeResource creates it through mkdirs on the
     * file's parent.
     */
    private File getResourcesDir(String token) {
        if (token == null) {
            token = "default"; // directory name for operation without token
            return new File(getRootDir(), token);
        } else {
            return new File(getRootDir(), token);
        }
    }

    private SharedPreferences getResourcesPrefs() {
        return context.getSharedPreferences(RESOURCES_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Empties the whole root, so the resources of every token go, then removes every hash entry. A
     * failed cleanup is only logged, and the hashes are still cleared, so every representation
     * afterwards reports as not stored.
     */
    void clearAllResources() {
        try {
            FileUtils.cleanDirectory(getRootDir());
        } catch (IOException e) {
            Ln.e(e, "Clearing resources failed");
        }
        getResourcesPrefs().edit().clear().commit();
    }

    /**
     * Returns the a drawable for a given resource name. Uses the best representation
     * for the resource, according to the current display metrics.
     *
     * @param name resource name
     * @return the resource drawable or null, if not defined.
     */
    public Drawable getDrawableResourceForName(String name) {
        Drawable drawable = null;
        ResourceRepresentation resourceRepresentation =
                configManager.getConfig().getResourceRepresentation(context, name);
        if (resourceRepresentation != null) {
            // Disk reads are allowed on this thread only for the open and decode below. The
            // previous policy is restored on both the found and the not-found path.
            StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(old).permitDiskReads().build());

            InputStream resourceIn = openResourceRepresentationStream(resourceRepresentation.getPath());
            if (resourceIn != null) {
                try {
                    // The decoder scales from inDensity to the display density. E.g. a
                    // representation with scale 2 gives inDensity XHIGH (320 dpi), so on a 480 dpi
                    // display the bitmap is enlarged 1.5 times. A representation without a scale
                    // is treated as the default 160 dpi.
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inScaled = true;
                    opts.inDensity = resourceRepresentation.getScale() != null ? getImageDensityForScale(resourceRepresentation.getScale()) : DisplayMetrics.DENSITY_DEFAULT;
                    opts.inTargetDensity = getDisplayMetrics().densityDpi;
                    final Bitmap bitmap = BitmapFactory.decodeStream(resourceIn, null, opts);
                    // decodeStream returns null for data it cannot decode; the method then returns
                    // null, as for an unknown resource.
                    if (bitmap != null) {
                        drawable = new BitmapDrawable(context.getResources(), bitmap);
                    } else {
                        Ln.w("Image decoding failed for representation: " + resourceRepresentation);
                    }
                } finally {
                    StrictMode.setThreadPolicy(old);
                    IOUtils.closeQuietly(resourceIn);
                }
            } else {
                StrictMode.setThreadPolicy(old);
                Ln.w("Resource representation not found: " + resourceRepresentation);
            }

        } else {
            Ln.w("Resource not known (no representation): " + name);
        }

        return drawable;
    }

    /**
     * Maps a scale factor to a source density by upper bound: up to 1 gives MEDIUM, above 1 up to
     * 2 gives XHIGH, above 2 gives XXHIGH. So 1.5 is treated as XHIGH, and 0 or negative values as
     * MEDIUM.
     */
    private int getImageDensityForScale(float resourceRepresentationScale) {
        if (resourceRepresentationScale <= 1.0f) {
            return DisplayMetrics.DENSITY_MEDIUM;
        } else if (resourceRepresentationScale <= 2.0f) {
            return DisplayMetrics.DENSITY_XHIGH;
        } else {
            return DisplayMetrics.DENSITY_XXHIGH;
        }
    }

    /**
     * True only when a hash was stored for this path under the given token and it equals the
     * representation's hash. A changed hash in the config therefore makes the stored file count as
     * outdated.
     */
    public boolean hasResourceRepresentation(String token, ResourceRepresentation resourceRepresentation) {
        String hash = getHashForResourceRepresentation(token, resourceRepresentation);
        if (hash != null) {
            return hash.equals(resourceRepresentation.getHash());
        }

        return false;
    }

    /**
     * Returns null when nothing has been stored for this token and path.
     */
    String getHashForResourceRepresentation(String token, ResourceRepresentation resourceRepresentation) {
        String tokenKey;
        if (token == null) {
            tokenKey = "default";
        } else {
            tokenKey = token;
        }

        return getResourcesPrefs().getString(tokenKey + "_" + RESOURCES_PREFS_HASH_PREFIX + resourceRepresentation.getPath(), null);
    }

    /**
     * Resolves path under the currently selected token's directory, not under a token passed in. A
     * path that escapes the directory (e.g. "../x"), does not exist or names a directory is served
     * from the built-in assets instead. A file that exists but cannot be opened gives null. The
     * caller must close the returned stream.
     */
    public InputStream openResourceRepresentationStream(String path) {
        InputStream stream;

        File resourcesDir = getResourcesDir(authenticationContext.getSelectedToken());
        File resourcePath = new File(resourcesDir, path);
        if (! isWithinDir(resourcesDir, resourcePath) || ! resourcePath.exists() || ! resourcePath.isFile()) {
            // Fall back to assets
            Ln.d("Falling back to built-in assets for resource representation: " + path);
            stream = assetResourceManager.openResourceRepresentation(path);
        } else {

            try {
                stream = new BufferedInputStream(new FileInputStream(resourcePath));
            } catch (FileNotFoundException e) {
                Ln.e(e, "Failed to open downloaded resource representation at: " + resourcePath.getAbsolutePath());
                stream = null;
            }
        }

        return stream;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator
     * keeps "/r/abc" from matching "/r/abcd/f" and makes the directory itself count as outside.
     * Any IOException while resolving also counts as outside.
     */
    private static boolean isWithinDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only builds the file location for the selected token; it does not check whether the file
     * exists.
     */
    public File getResourcePath(String resourceRepresentationPath) {
        return new File(getResourcesDir(authenticationContext.getSelectedToken()), resourceRepresentationPath);
    }


    /**
     * Opens resource stream for a given resource name. Searches right representation for the resource
     * from config data and returns stream on this representation.
     *
     * @param name resource name
     * @return input stream for the resource
     */
    public InputStream openResourceStream(String name) {
        // A name with no representation in the config is passed on unchanged as a relative path,
        // so it can still reach a downloaded file or an asset.
        InputStream stream;
        ResourceRepresentation resourceRepresentation =
                configManager.getConfig().getResourceRepresentation(context, name);
        if (resourceRepresentation == null) {
            // Fall back to treating name as file path...
            Ln.d("Resource representation not found. Treat name as file path: " + name);
            stream = openResourceRepresentationStream(name);
        } else {
            stream = openResourceRepresentationStream(resourceRepresentation.getPath());
        }

        return stream;
    }


    /**
     * Stores a downloaded resource under the path of its representation and
     * records the representation's hash.
     *
     * @param token the token, or null for default
     * @param in the input stream to read from
     * @param name the logical resource name
     * @param resourceRepresentation the representation to store
     */
    public void storeResource(String token, InputStream in, String name, ResourceRepresentation resourceRepresentation) {
        // The token comes from the caller and may differ from the selected one. A path that
        // resolves outside its directory is rejected with only a warning.
        File resourcesDir = getResourcesDir(token);
        File resourcePath = new File(resourcesDir, resourceRepresentation.getPath());
        if (!isWithinDir(resourcesDir, resourcePath)) {
            Ln.w("Resource path outside resources directory, name='%s', path='%s'", name, resourceRepresentation.getPath());
            return;
        }
        OutputStream out = null;
        try {
            // Creates the token directory and any subdirectories named in the path.
            resourcePath.getParentFile().mkdirs();
            out = new BufferedOutputStream(new FileOutputStream(resourcePath));
            long bytesWritten = IOUtils.copy(in, out);
            // a failed final write throws here, before the hash is recorded
            out.close();
            IOUtils.closeQuietly(in);

            // The hash is written only after the copy and close succeeded, so
            // hasResourceRepresentation reports true only for fully written files.
            String tokenKey;
            if (token == null) {
                tokenKey = "default";
            } else {
                tokenKey = token;
            }

            getResourcesPrefs()
                    .edit()
                    .putString(tokenKey + "_" + RESOURCES_PREFS_HASH_PREFIX + resourceRepresentation.getPath(), resourceRepresentation.getHash())
                    .commit();

            Ln.d("Successfully stored resource name='%s', bytesWritten=%d", name, bytesWritten);
        } catch (Exception ex) {
            Ln.e(ex, "Failed to store resource name='%s', hash='%s'", name, resourceRepresentation.getHash());
        } finally {
            // On failure this releases the file handle; after success the stream is already
            // closed.
            IOUtils.closeQuietly(out);
        }
    }


    /**
     * Deletes every file under the token's directory whose relative path is not the path of any
     * representation in resources, and removes its hash entry. E.g. with root /x/abc, the file
     * /x/abc/img/a.png is checked as "img/a.png". Directories left empty remain, and a failed
     * delete is ignored while the hash is still removed.
     */
    public void cleanResources(String token, Resources resources) {
        File rootDir = getResourcesDir(token);
        List<File> files = new ArrayList<File>();
        getResources(rootDir, files);

        for (File file : files) {
            // The relative path is taken by stripping the root plus "/", which assumes the "/"
            // separator.
            String filePath = file.getAbsolutePath().replace(rootDir.getAbsolutePath()+"/", "");
            if (!hasResourceRepresentationByPath(resources, filePath)) {
                file.delete();

                getResourcesPrefs()
                        .edit()
                        .remove((token!=null ? token : "default") + "_" + RESOURCES_PREFS_HASH_PREFIX + filePath)
                        .commit();

                Ln.i("Remove file missing in config:" + filePath);
            }
        }

    }

    /**
     * Collects regular files depth-first into files. listFiles returns null for a missing or
     * unreadable directory, which adds nothing.
     */
    private void getResources(File path, List<File> files) {
        File[] filesInPath = path.listFiles();
        if (filesInPath != null) {
            for (File file : filesInPath){
                if (file.isFile()) {
                    files.add(file);
                } else if (file.isDirectory()){
                    getResources(file, files);
                }
            }
        }
    }

    /**
     * Scans all names and their representations for an exact string match. Config paths must
     * therefore have the same form as the relative file paths, e.g. no leading "./".
     */
    private boolean hasResourceRepresentationByPath(Resources resources, String resourceRepresentationPath) {
        for (String name : resources.getResourceNames()) {
            for (ResourceRepresentation resourceRepresentation : resources.getResourceRepresentations(name)) {
                if(resourceRepresentation.getPath().equals(resourceRepresentationPath)) {
                    return true;
                }
            }
        }

        return false;
    }
}
