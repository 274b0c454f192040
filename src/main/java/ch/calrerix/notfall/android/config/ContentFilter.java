/*
 * Holds an immutable list of filter strings, read from a JSON node's elements, and carries it
 * through a Parcel. The JSON constructor collects each element's text value. The private Parcel
 * constructor restores the list that writeToParcel wrote, and CREATOR lets Android rebuild
 * instances through it.
 */
package ch.calrerix.notfall.android.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ContentFilter implements Parcelable {
    private List<String> filters;

    public ContentFilter(final JsonNode filterNode) {
        final List<String> filtersList = new ArrayList<>();
        final Iterator<JsonNode> filterIterator = filterNode.elements();
        while (filterIterator.hasNext()) {
            // A non-text element adds null, because textValue returns null for it.
            final String filter = filterIterator.next().textValue();
            filtersList.add(filter);
        }
        // Stored as unmodifiable, so getFilters hands out a list that callers can't change.
        this.filters = Collections.unmodifiableList(filtersList);
    }

    private ContentFilter(final Parcel in) {
        final List<String> filtersList = new ArrayList<>();
        // Must read the same single string list that writeToParcel writes.
        in.readStringList(filtersList);
        this.filters = Collections.unmodifiableList(filtersList);
    }

    public List<String> getFilters() {
        return filters;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeStringList(filters);
    }

    public static final Parcelable.Creator<ContentFilter> CREATOR = new Parcelable.Creator<ContentFilter>() {
        @Override
        public ContentFilter createFromParcel(final Parcel in) {
            return new ContentFilter(in);
        }

        @Override
        public ContentFilter[] newArray(final int size) {
            return new ContentFilter[size];
        }
    };
}
