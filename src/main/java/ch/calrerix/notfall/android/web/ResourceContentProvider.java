/*
 * Serves files from the downloaded resources to other apps through a content URI. openFile turns
 * the URI into a file through WebResourceManager, built around the FileResourceManager that
 * RoboGuice injects, and opens it read-only. getType derives the MIME type from the URI's file
 * extension. query returns nothing, and insert, delete and update each throw, so files can only be
 * read.
 */
package ch.calrerix.notfall.android.web;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import ch.calrerix.notfall.android.config.FileResourceManager;

import java.io.File;
import java.io.FileNotFoundException;

import roboguice.RoboGuice;

/**
 * Lets viewer apps read the downloaded documents (PDF, vCard) that local pages link to:
 * content://ch.calrerix.notfall.android.provider/docs/a.pdf is the file docs/a.pdf in the
 * resources of the selected token. Not exported; LocalWebViewClient grants read access per URI.
 */
public class ResourceContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing is set up here; each openFile call fetches what it needs itself.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The manager is fetched from the application's injector on every call rather than kept in
        // a field.
        FileResourceManager fileResourceManager = RoboGuice.getInjector(getContext()).getInstance(FileResourceManager.class);
        File file = new WebResourceManager(fileResourceManager).getResourcePath(uri);
        // The mode argument is ignored and the file is opened read-only. A path that cannot be
        // opened surfaces as FileNotFoundException to the caller.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // For example, .../docs/a.pdf gives the extension pdf and then application/pdf. A URI
        // without a known extension gives null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }
}
