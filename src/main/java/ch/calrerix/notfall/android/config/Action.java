/*
 * Builds one action entry from a JSON config node, keeping an optional description, icon string
 * and Uri, and makes it Parcelable so it can be passed between Android components. Each of the
 * three values goes through the same I18NHelper.getLocalizedString call before being stored. The
 * Parcel constructor restores the values in the order writeToParcel writes them.
 */
package ch.calrerix.notfall.android.config;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Configuration class of an actions icon.
 * <p/>
 * Expected structure in config. e.g.:
 * "Action1":
 * {
 * "Bezeichnung": { "de": "Nachricht absetzen", "en": "Send message" },
 * "Icon": "@drawable/ic_action_plus",
 * "Action": "tel:..."
 * }
 */
public class Action implements Parcelable {

    private String description;
    private String icon;
    private Uri action;

    /**
     * The helper is checked before any node is read. Each key is read only when it is present and
     * not JSON null, so a missing key leaves its field null and the matching getter returns null.
     */
    public Action(final JsonNode actionNode, final I18NHelper i18NHelper) {
        if (i18NHelper == null) {
            throw new IllegalStateException("I18NHelper instance expected.");
        }
        if (actionNode.hasNonNull("Bezeichnung")) {
            this.description = i18NHelper.getLocalizedString(actionNode.get("Bezeichnung"));
        }
        if (actionNode.hasNonNull("Icon")) {
            this.icon = i18NHelper.getLocalizedString(actionNode.get("Icon"));
        }
        if (actionNode.hasNonNull("Action")) {
            this.action = Uri.parse(i18NHelper.getLocalizedString(actionNode.get("Action")));
        }
    }

    /**
     * Reads the description, then the icon, then the Uri. This order must stay in step with
     * writeToParcel, or the values land in the wrong fields.
     */
    private Action(final Parcel in) {
        description = in.readString();
        icon = in.readString();
        action = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(description);
        dest.writeString(icon);
        dest.writeParcelable(action, 0);
    }

    public static final Creator<Action> CREATOR = new Creator<Action>() {
        @Override
        public Action createFromParcel(final Parcel in) {
            return new Action(in);
        }

        @Override
        public Action[] newArray(final int size) {
            return new Action[size];
        }
    };

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public Uri getAction() {
        return action;
    }

    @Override
    public String toString() {
        return "Action{" +
               "description='" + description + '\'' +
               ", icon='" + icon + '\'' +
               ", action='" + action + '\'' +
               '}';
    }
}
