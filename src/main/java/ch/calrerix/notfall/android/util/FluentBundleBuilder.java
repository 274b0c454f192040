/*
 * Builds an Android Bundle through chained calls: each setter writes one key and value into the
 * single Bundle created in the constructor and returns the same builder, and bundle() hands out
 * that Bundle. Calls can come in any order, and a later setter with the same key overwrites the
 * earlier entry, as Bundle put methods do. bundle() may be called more than once and returns the
 * same instance each time.
 */
package ch.calrerix.notfall.android.util;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class FluentBundleBuilder {
    /**
     * The one Bundle that all setters write into; it is returned without copying, so changes made
     * after bundle() show up in what the caller holds.
     */
    private Bundle bundle;

    public FluentBundleBuilder() {
        bundle = new Bundle();
    }

    public FluentBundleBuilder setParcelable(String key, Parcelable value) {
        bundle.putParcelable(key, value);
        return this;
    }

    public FluentBundleBuilder setParcelableArray(String key, Parcelable[] value) {
        bundle.putParcelableArray(key, value);
        return this;
    }

    public FluentBundleBuilder setParcelableArrayList(String key, ArrayList<Parcelable> value) {
        bundle.putParcelableArrayList(key, value);
        return this;
    }

    @Deprecated
    public FluentBundleBuilder setSerializable(String key, Serializable value) {
        // Still writes the value like the other setters, despite the deprecation marking.
        bundle.putSerializable(key, value);
        return this;
    }

    public FluentBundleBuilder setString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }


    public FluentBundleBuilder setBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public FluentBundleBuilder setInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public FluentBundleBuilder setLong(String key, long value) {
        bundle.putLong(key, value);
        return this;
    }

    public FluentBundleBuilder setFloat(String key, float value) {
        bundle.putFloat(key, value);
        return this;
    }

    public FluentBundleBuilder setDouble(String key, double value) {
        bundle.putDouble(key, value);
        return this;
    }

    public FluentBundleBuilder setStringArray(String key, String[] value) {
        bundle.putStringArray(key, value);
        return this;
    }

    public FluentBundleBuilder setStringArrayList(String key, ArrayList<String> value) {
        bundle.putStringArrayList(key, value);
        return this;
    }

    public FluentBundleBuilder setBundle(String key, Bundle value) {
        bundle.putBundle(key, value);
        return this;
    }

    public Bundle bundle() {
        return this.bundle;
    }
}
