/*
 * Holds one emergency number entry read from a JSON object. The name and icon name are localized
 * through I18NHelper, while the number and action are copied only when they are JSON strings. Any
 * field that is missing stays null. The entry is Parcelable so it can be passed between Android
 * components; the parcel constructor and writeToParcel must keep the four strings in the same
 * order.
 */
package ch.calrerix.notfall.android.config;

import android.os.Parcel;
import android.os.Parcelable;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

public class NotfallnummerItem implements Parcelable {

    private String bezeichnung;
    private String iconResourceName;
    private String nummer;
    private String action;

    /**
     * Reads in the exact order writeToParcel writes. Null strings round-trip, because writeString
     * and readString carry null.
     */
    private NotfallnummerItem (Parcel in) {
        bezeichnung = in.readString();
        iconResourceName = in.readString();
        nummer = in.readString();
        action = in.readString();
    }

    /**
     * Only the helper is checked; jsonNode itself must be non-null.
     */
    public NotfallnummerItem(JsonNode jsonNode, I18NHelper i18NHelper) {

        if (i18NHelper == null) {
            throw new IllegalStateException("I18NHelper instance expected.");
        }
        JsonNode bezeichnungNode = jsonNode.get("Bezeichnung");
        if (bezeichnungNode != null) {
            bezeichnung = i18NHelper.getLocalizedString(bezeichnungNode);
        }

        JsonNode iconNode = jsonNode.get("Icon");
        if (iconNode != null) {
            iconResourceName = i18NHelper.getLocalizedString(iconNode);
        }
        JsonNode nummerNode = jsonNode.get("Nummer");
        // A numeric value such as 112 is not textual and leaves nummer null, so the number must be
        // a quoted string in the config.
        if (nummerNode != null && nummerNode.isTextual()) {
            nummer = nummerNode.asText();
        }

        JsonNode actionNode = jsonNode.get("Action");
        if (actionNode != null && actionNode.isTextual()) {
            action = actionNode.asText();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bezeichnung);
        dest.writeString(iconResourceName);
        dest.writeString(nummer);
        dest.writeString(action);
    }

    public String getBezeichnung() {
        return bezeichnung;
    }

    public String getIconResourceName() {
        return iconResourceName;
    }

    public String getNummer() {
        return nummer;
    }

    public String getAction() {
        return action;
    }

    /**
     * Lets Android recreate items from a parcel by way of the private parcel constructor.
     */
    public static final Parcelable.Creator<NotfallnummerItem> CREATOR = new Parcelable
            .Creator<NotfallnummerItem>() {

        @Override
        public NotfallnummerItem createFromParcel(Parcel source) {
            return new NotfallnummerItem(source);
        }

        @Override
        public NotfallnummerItem[] newArray(int size) {
            return new NotfallnummerItem[size];
        }
    };
}
