/*
 * Holds an immutable list of category names, read from a JSON node's elements, and passes it
 * across Parcel boundaries. The JSON constructor collects the text value of each element. The
 * private Parcel constructor restores the list that writeToParcel wrote, and CREATOR is how
 * Android's unparceling reaches that constructor.
 */
package ch.calrerix.notfall.android.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ContentCategoryItem implements Parcelable {
    private List<String> categories;

    public ContentCategoryItem(final JsonNode categoryItemNode) {
        final List<String> names = new ArrayList<>();
        final Iterator<JsonNode> iterator = categoryItemNode.elements();
        while (iterator.hasNext()) {
            final JsonNode item = iterator.next();
            // Elements that are not text, such as numbers, add null, because textValue returns
            // null for them.
            names.add(item.textValue());
        }
        // Wrapped as unmodifiable, so callers of getCategories cannot change the stored list.
        this.categories = Collections.unmodifiableList(names);
    }

    private ContentCategoryItem(final Parcel in) {
        final List<String> categoryList = new ArrayList<>();
        // Reads exactly the string list that writeToParcel writes; the two must keep the same
        // format.
        in.readStringList(categoryList);
        categories = Collections.unmodifiableList(categoryList);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags apply.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeStringList(categories);
    }

    public List<String> getCategories() {
        return categories;
    }

    public static final Parcelable.Creator<ContentCategoryItem> CREATOR = new Parcelable.Creator<ContentCategoryItem>() {
        @Override
        public ContentCategoryItem createFromParcel(final Parcel in) {
            return new ContentCategoryItem(in);
        }

        @Override
        public ContentCategoryItem[] newArray(final int size) {
            return new ContentCategoryItem[size];
        }
    };
}
