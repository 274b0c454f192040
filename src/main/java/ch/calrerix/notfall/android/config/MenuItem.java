/*
 * Represents one menu entry parsed from JSON: a localized action string, a localized title, an
 * optional icon resource name, and a list of ContentCategoryItem objects that decide its
 * visibility under the user's category filter. The action string becomes a Uri only on request,
 * through UriHelper with the caller's token, filter and org unit. Items are Parcelable, and
 * writeToParcel and the Parcel constructor keep the order action, title, icon, categories.
 * Equality and hashing use only action, title and icon.
 */
package ch.calrerix.notfall.android.config;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import ch.calrerix.notfall.android.util.I18NHelper;
import ch.calrerix.notfall.android.util.UriHelper;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An item in the main menu structure.
 */
public class MenuItem implements Parcelable {

    public static final Parcelable.Creator<MenuItem> CREATOR
            = new Parcelable.Creator<MenuItem>() {

        @Override
        public MenuItem createFromParcel(Parcel in) {
            return new MenuItem(in);
        }

        @Override
        public MenuItem[] newArray(int size) {
            return new MenuItem[size];
        }
    };

    private String action;
    private String title;
    private String iconResourceName;
    private List<ContentCategoryItem> contentCategories;

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    private MenuItem(Parcel in) {
        action = in.readString();
        title = in.readString();
        iconResourceName = in.readString();

        List<ContentCategoryItem> categories = new ArrayList<ContentCategoryItem>();
        in.readTypedList(categories, ContentCategoryItem.CREATOR);
        contentCategories = Collections.unmodifiableList(categories);
    }

    /**
     * Throws IllegalStateException without an I18NHelper, and IllegalArgumentException when
     * "Action" or "Titel" is missing or null. The action text is localized like the title, so it
     * can differ per language.
     */
    public MenuItem(JsonNode jsonNode, I18NHelper i18NHelper) {

        if (i18NHelper == null) {
            throw new IllegalStateException("I18NHelper instance expected.");
        }

        if (!jsonNode.hasNonNull("Action") || !jsonNode.hasNonNull("Titel")) {
            throw new IllegalArgumentException("Menu item node must have Action and Titel fields");
        }

        action = i18NHelper.getLocalizedString(jsonNode.get("Action"));
        title = i18NHelper.getLocalizedString(jsonNode.get("Titel"));

        JsonNode iconNode = jsonNode.get("Icon");
        if (iconNode != null && iconNode.isObject() && iconNode.size() > 0) {
            iconResourceName = i18NHelper.getLocalizedString(iconNode);
        }

        List<ContentCategoryItem> categories = new ArrayList<ContentCategoryItem>();

        // Each element of "ContentKategorien" defines one content category item
        JsonNode contentCategoriesNode = jsonNode.get("ContentKategorien");
        // A missing node gives an empty list, which hides the item under every filter. elements()
        // yields array elements or object field values.
        if (contentCategoriesNode != null) {
            Iterator<JsonNode> contentCategoryIterator = contentCategoriesNode.elements();
            while (contentCategoryIterator.hasNext()) {
                ContentCategoryItem contentCategoryItem = new ContentCategoryItem(contentCategoryIterator.next());
                categories.add(contentCategoryItem);
            }
        }

        this.contentCategories = Collections.unmodifiableList(categories);
    }

    /**
     * Creates an item with empty strings and no categories. It is never visible under a category
     * filter, and only setAction changes it afterwards.
     */
    public MenuItem() {
        this.action = "";
        this.title = "";
        this.iconResourceName = "";
        this.contentCategories = new ArrayList<ContentCategoryItem>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.action);
        dest.writeString(this.title);
        dest.writeString(this.iconResourceName);
        dest.writeTypedList(this.contentCategories);
    }

    public Uri getActionUri(String token, Set<String> contentFilter, String selectedOrgUnit) {
        return UriHelper.getActionUri(this.action, token, contentFilter, selectedOrgUnit);
    }

    public String getAction() {
        return action;
    }

    /**
     * Changing the action also changes equals and hashCode, so an item must not be mutated while
     * it is a key in a hash-based collection.
     */
    public void setAction(String action) {
        this.action = action;
    }

    public String getTitle() {
        return title;
    }

    public String getIconResourceName() {
        return iconResourceName;
    }

    public List<ContentCategoryItem> getContentCategories() {
        return contentCategories;
    }

    /**
     * Checks whether the provided list of categories selected in the content filter make
     * this menu item visible, according to its defined content categories.
     *
     * @param categories the categories selected by the user
     * @return true if this menu item should be visible according to the selected categories
     */
    public boolean isVisibleForCategoryFilter(Set<String> categories) {
        // Visible when the selected set contains every category of at least one content category
        // item. E.g. with items {A,B} and {C}, selection {A,C} matches through {C}, while
        // selection {A} matches neither. A content category item with no categories matches any
        // selection, and a menu item with no content categories is never visible.
        for (ContentCategoryItem item : this.contentCategories) {
            if (categories.containsAll(item.getCategories())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Compares action, title and icon and ignores content categories. hashCode uses the same
        // three fields, so equal items hash alike.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MenuItem menuItem = (MenuItem) o;

        if (action != null ? !action.equals(menuItem.action) : menuItem.action != null) return false;
        if (title != null ? !title.equals(menuItem.title) : menuItem.title != null) return false;
        if (iconResourceName != null ? !iconResourceName.equals(menuItem.iconResourceName) : menuItem.iconResourceName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = action != null ? action.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (iconResourceName != null ? iconResourceName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MenuItem{" +
                "action='" + action + '\'' +
                ", title='" + title + '\'' +
                ", iconResourceName='" + iconResourceName + '\'' +
                '}';
    }
}
