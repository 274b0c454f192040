/*
 * Builds an organizational unit's entry from a JSON node: the localized "Bezeichnung" and
 * "Funktion" strings and one Action per element of the "Actions" array, each built with the same
 * I18NHelper. The entry can be passed between Android components as a Parcelable. writeToParcel
 * and the private Parcel constructor must keep the same field order: description, function,
 * actions. getActionsForActionType filters the actions by the scheme of each action's getAction()
 * value.
 */
package ch.calrerix.notfall.android.config;

import android.os.Parcel;
import android.os.Parcelable;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An entry defining the contacts etc. of an organizational unit.
 */
public class Entry implements Parcelable {

    private String description;
    private String function;
    private List<Action> actions;

    /**
     * Throws IllegalStateException when no I18NHelper is given. A missing or null "Bezeichnung" or
     * "Funktion" leaves the matching field null rather than failing.
     */
    public Entry(JsonNode entryNode, I18NHelper i18NHelper) {

        if (i18NHelper == null) {
            throw new IllegalStateException("I18NHelper instance expected.");
        }

        if (entryNode.hasNonNull("Bezeichnung")) {
            description = i18NHelper.getLocalizedString(entryNode.get("Bezeichnung"));
        }

        if (entryNode.hasNonNull("Funktion")) {
            function = i18NHelper.getLocalizedString(entryNode.get("Funktion"));
        }

        // When "Actions" is missing, null or not an array, actions becomes an empty list.
        List<Action> actionList = new ArrayList<Action>(4);
        if (entryNode.hasNonNull("Actions")) {
            JsonNode actionsNode = entryNode.get("Actions");
            if (actionsNode.isArray()) {
                for (JsonNode actionNode : actionsNode) {
                    actionList.add(new Action(actionNode, i18NHelper));
                }
            }
        }
        actions = Collections.unmodifiableList(actionList);

    }

    public String getDescription() {
        return description;
    }

    public String getFunction() {
        return function;
    }

    public List<Action> getActions() {
        return actions;
    }

    /**
     * Returns a new list of the actions whose getAction() scheme equals actionType exactly,
     * case-sensitive, keeping their original order. An action whose scheme is null never matches,
     * and no match gives an empty list. actionType must not be null, since equals is called on it.
     */
    public List<Action> getActionsForActionType(String actionType) {
        List<Action> list = new ArrayList<Action>(actions.size());
        for (Action action : actions) {
            String scheme = action.getAction().getScheme();
            if (actionType.equals(scheme)) {
                list.add(action);
            }
        }
        return list;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeString(function);
        dest.writeTypedList(actions);
    }

    public static final Parcelable.Creator<Entry> CREATOR
            = new Parcelable.Creator<Entry>() {

        @Override
        public Entry createFromParcel(Parcel in) {
            return new Entry(in);
        }

        @Override
        public Entry[] newArray(int size) {
            return new Entry[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes. Here actions is a plain ArrayList, not wrapped
     * as unmodifiable.
     */
    private Entry(Parcel in) {
        description = in.readString();
        function = in.readString();
        actions = new ArrayList<Action>();
        in.readTypedList(actions, Action.CREATOR);
    }

    @Override
    public String toString() {
        return "Entry{" +
                "description='" + description + '\'' +
                ", function='" + function + '\'' +
                ", actions=" + actions +
                '}';
    }

}
