/*
 * Represents one organisational unit parsed from JSON: a numeric id, a localized description, an
 * integer teams filter and an optional ContentFilter. It is Parcelable. The parcel constructor
 * reads the four fields in the same order writeToParcel writes them, including a possibly null
 * ContentFilter.
 */
package ch.calrerix.notfall.android.config;

import android.os.Parcel;
import android.os.Parcelable;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * An organization unit.
 *
 */
public class OrgUnit implements Parcelable {

    /** Id of the organization unit. */
    private long id;
    /** Description of the organization unit. */
    private String description;
    /** Teams filter. */
    private int teamsFilter;
    /** The content filter. */
    private ContentFilter contentFilter;

    /**
     * Instantiate a new organization unit.
     *
     * @param node The organization unit config json node
     * @param i18NHelper The i18n helper
     */
    public OrgUnit(JsonNode node, I18NHelper i18NHelper) {
        if (i18NHelper == null) {
            throw new IllegalStateException("I18NHelper instance expected");
        }

        // "Id" and "TeamsFilter" must be present, because get returns null for an absent key.
        // asInt also parses textual digits: "42" gives 42, while non-numeric text gives 0.
        this.id = node.get("Id").asInt();
        JsonNode descriptionNode = node.get("Bezeichnung");
        // Only an object node is localized. A plain string or an absent "Bezeichnung" gives an
        // empty description, never null.
        if(descriptionNode != null && descriptionNode.isObject()) {
            this.description = i18NHelper.getLocalizedString(descriptionNode);
        } else {
            this.description = "";
        }
        // Unlike asInt above, intValue returns 0 for a textual "3", so the teams filter must be a
        // JSON number.
        this.teamsFilter = node.get("TeamsFilter").intValue();
        JsonNode contentFilterNode = node.get("ContentFilter");
        // contentFilter stays null when the key is absent; writeParcelable and readParcelable
        // carry that null through a parcel.
        if (contentFilterNode != null)
            this.contentFilter = new ContentFilter(contentFilterNode);
    }

    private OrgUnit(Parcel in) {
        id = in.readLong();
        description = in.readString();
        teamsFilter = in.readInt();
        // ContentFilter's own class loader is needed to recreate it from the parcel.
        contentFilter = in.readParcelable(ContentFilter.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(description);
        dest.writeInt(teamsFilter);
        dest.writeParcelable(contentFilter, 0);
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public int getTeamsFilter() {
        return teamsFilter;
    }

    public ContentFilter getContentFilter() {
        return contentFilter;
    }

    @Override
    public String toString() {
        return "OrgUnit{" +
                "id=" + id +
                ", description='" + description + '\'' +
                ", teamsFilter=" + teamsFilter +
                '}';
    }

    public static final Parcelable.Creator<OrgUnit> CREATOR = new Parcelable.Creator<OrgUnit>() {
        @Override
        public OrgUnit createFromParcel(Parcel source) {
            return new OrgUnit(source);
        }

        @Override
        public OrgUnit[] newArray(int size) {
            return new OrgUnit[size];
        }
    };
}
