/*
 * Builds a menu from a JSON node: its layout key, localized title, optional subtitle and icon, and
 * one MenuItem per element of "Items", all localized with the same I18NHelper. Menus pass between
 * Android components as Parcelables. writeToParcel and the private Parcel constructor use the same
 * field order. Item lookup by action URI and filtering by content categories both delegate to
 * MenuItem.
 */
package ch.calrerix.notfall.android.config;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Model for the menu structure.
 *
 */
public class Menu implements Parcelable {

    private String title;
    private String subTitle;
    private MenuLayout layout;
    private List<MenuItem> items;
    private String iconResourceName;

    /**
     * Throws IllegalStateException without an I18NHelper, and IllegalArgumentException when
     * "Items" or "Layout" is missing or null. An unknown layout key leaves layout null instead of
     * failing.
     */
    public Menu(JsonNode menuNode, I18NHelper i18NHelper) {
        if (i18NHelper == null) {
            throw new IllegalStateException("I18NHelper instance expected.");
        }

        if (! menuNode.hasNonNull("Items")
                || ! menuNode.hasNonNull("Layout")) {
            throw new IllegalArgumentException("items or layout missing in menu object");
        }

        layout = MenuLayout.fromJsonKey(menuNode.get("Layout").textValue());
        title = i18NHelper.getLocalizedString(menuNode.get("Titel"));

        // Subtitle and icon are read only from a non-empty object node; anything else leaves them
        // null.
        JsonNode subTitleNode = menuNode.get("SubTitel");
        if (subTitleNode != null && subTitleNode.isObject() && subTitleNode.size() > 0) {
            subTitle = i18NHelper.getLocalizedString(subTitleNode);
        }

        List<MenuItem> menuItems = new ArrayList<MenuItem>(16);
        JsonNode itemsNode = menuNode.get("Items");
        // Iterating an array node yields its elements, an object node yields its field values, and
        // any other node yields nothing. A failing MenuItem constructor aborts the whole menu.
        for (JsonNode itemNode : itemsNode) {
            menuItems.add(new MenuItem(itemNode, i18NHelper));
        }

        items = Collections.unmodifiableList(menuItems);

        JsonNode iconNode = menuNode.get("Icon");
        if (iconNode != null && iconNode.isObject() && iconNode.size() > 0) {
            iconResourceName = i18NHelper.getLocalizedString(iconNode);
        } else {
            iconResourceName = null;
        }
    }

    private Menu(Parcel in) {
        String layoutName = in.readString();
        // valueOf matches the enum constant name that writeToParcel writes; a null name restores a
        // null layout.
        this.layout = layoutName != null ? MenuLayout.valueOf(layoutName) : null;
        this.title = in.readString();
        this.subTitle = in.readString();
        this.items = new ArrayList<MenuItem>();
        in.readTypedList(this.items, MenuItem.CREATOR);
        this.iconResourceName = in.readString();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The layout is written by its enum constant name, not its JSON key, because the reading
        // side uses valueOf; an unknown layout is written as null.
        dest.writeString(this.layout != null ? this.layout.name() : null);
        dest.writeString(this.title);
        dest.writeString(this.subTitle);
        dest.writeTypedList(this.items);
        dest.writeString(this.iconResourceName);
    }


    public static final Parcelable.Creator<Menu> CREATOR
            = new Parcelable.Creator<Menu>() {

        @Override
        public Menu createFromParcel(Parcel in) {
            return new Menu(in);
        }

        @Override
        public Menu[] newArray(int size) {
            return new Menu[size];
        }
    };

    /**
     * Retrieves the menu item for a given action uri (from config.json).
     *
     * @param actionUri The uri used to find the menu item.
     * @param token the authentication token
     * @param contentFilter the content filter
     * @param selectedOrgUnitId the id of the organizational unit context, or null
     * @return The menu item matching the action uri.
     */
    public MenuItem getMenuItemForAction(Uri actionUri, String token, Set<String> contentFilter, String selectedOrgUnitId) {
        // Each item's URI is rebuilt with the same token, filter and org unit, and the first item
        // in config order whose URI is equal wins. A null actionUri or no match returns null.
        if (actionUri != null) {
            for (MenuItem item : items) {
                if (actionUri.equals(item.getActionUri(token, contentFilter, selectedOrgUnitId))) {
                    return item;
                }
            }
        }

        return null;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * Returns a new list, in config order, of the items that MenuItem reports visible for
     * categories. An item with no content categories is never included.
     */
    public List<MenuItem> getItemsForCategories(Set<String> categories) {
        Iterator<MenuItem> it = items.iterator();
        List<MenuItem> filteredItems = new ArrayList<MenuItem>();

        while (it.hasNext()) {
            MenuItem item = it.next();
            if (item.isVisibleForCategoryFilter(categories)) {
                filteredItems.add(item);
            }
        }

        return filteredItems;
    }

    public MenuLayout getLayout() {
        return layout;
    }

    @Override
    public String toString() {
        return "Menu{" +
                "title='" + title + '\'' +
                ", subTitle='" + subTitle + '\'' +
                ", layout=" + layout +
                ", items=" + items +
                ", iconResourceName='" + iconResourceName + '\'' +
                '}';
    }

    public String getIconResourceName() {
        return iconResourceName;
    }
}
