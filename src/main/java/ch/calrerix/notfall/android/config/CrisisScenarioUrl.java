/*
 * Holds the localized title, action and icon of a crisis scenario entry, and carries them through
 * a Parcel. The JSON constructor reads the keys Titel, Action and Icon, resolving each one through
 * I18NHelper. The private Parcel constructor reads the three strings back in the same order that
 * writeToParcel writes them, and CREATOR routes unparceling to it.
 */
package ch.calrerix.notfall.android.config;

import android.os.Parcel;
import android.os.Parcelable;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

public class CrisisScenarioUrl implements Parcelable {
    private String title;
    private String action;
    private String icon;

    public CrisisScenarioUrl(final JsonNode crisisScenarioNode, final I18NHelper i18NHelper) {
        // The helper is checked before any key is read, so a null helper fails even for a node
        // without these keys.
        if (i18NHelper == null) {
            throw new IllegalStateException("I18NHelper instance expected.");
        }
        final JsonNode titleNode = crisisScenarioNode.get("Titel");
        // An absent key leaves the matching field null, and its getter then returns null.
        if (titleNode != null) {
            title = i18NHelper.getLocalizedString(titleNode);
        }
        final JsonNode actionNode = crisisScenarioNode.get("Action");
        if (actionNode != null) {
            action = i18NHelper.getLocalizedString(actionNode);
        }
        final JsonNode iconNode = crisisScenarioNode.get("Icon");
        if (iconNode != null) {
            icon = i18NHelper.getLocalizedString(iconNode);
        }

    }

    public String getTitle() {
        return title;
    }

    public String getAction() {
        return action;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * The read order (title, action, icon) must match writeToParcel; writeString and readString
     * carry null values through unchanged.
     */
    private CrisisScenarioUrl(final Parcel in) {
        this.title = in.readString();
        this.action = in.readString();
        this.icon = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(title);
        dest.writeString(action);
        dest.writeString(icon);
    }

    public static final Parcelable.Creator<CrisisScenarioUrl> CREATOR = new Parcelable.Creator<CrisisScenarioUrl>() {
        @Override
        public CrisisScenarioUrl createFromParcel(final Parcel in) {
            return new CrisisScenarioUrl(in);
        }

        @Override
        public CrisisScenarioUrl[] newArray(final int size) {
            return new CrisisScenarioUrl[size];
        }
    };
}
