/*
 * Parses one team JSON object into an id, a localized description, an ordered read-only list of
 * Entry objects and an integer filter. It also lets a Team travel between Android components as a
 * Parcelable, and the parcel constructor reads the fields in the same order that writeToParcel
 * writes them.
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
 * Corresponds to an element in a {@link NotfallConfig}.
 */
public class Team implements Parcelable {
    private long id;
    private String description;
    private List<Entry> entries;
    private int filter;

    public Team(JsonNode teamNode, I18NHelper i18NHelper) {
        if(i18NHelper == null) throw new IllegalStateException("I18NHelper instance expected.");

        JsonNode idNode = teamNode.get("Id");
        // Id is required and must be numeric; longValue truncates a fractional number such as 3.7
        // to 3.
        if(idNode == null || !idNode.isNumber()) {
            throw new IllegalArgumentException(
                    "JSON Team node is missing required field: " + "Id");
        }
        this.id = idNode.longValue();

        JsonNode descriptionNode = teamNode.get("Bezeichnung");
        // Bezeichnung is optional; when it is absent the description is the empty string, never
        // null.
        if(descriptionNode != null) {
            this.description = i18NHelper.getLocalizedString(descriptionNode);
        } else {
            this.description = "";
        }

        JsonNode entriesNode = teamNode.get("Eintraege");
        // Eintraege must be an array. An empty array is accepted and gives no entries, and any
        // entry that fails to parse aborts the team.
        if(entriesNode == null || !entriesNode.isArray()) {
            throw new IllegalArgumentException("No 'Eintraege' array found");
        }
        List<Entry> tempEntryList = new ArrayList<>(32);
        for(JsonNode entryNode : entriesNode) {
            tempEntryList.add(new Entry(entryNode, i18NHelper));
        }
        this.entries = Collections.unmodifiableList(tempEntryList);


        // Filter is read without a check: if it is absent, get returns null and intValue throws a
        // NullPointerException, while a non-numeric value gives 0.
        this.filter = teamNode.get("Filter").intValue();
    }

    /* Parcelable support */
    private Team(Parcel in) {
        // The reads must follow writeToParcel's order: id, description, entries, filter. Changing
        // one side without the other corrupts every field that is read after the change.
        id = in.readLong();
        description = in.readString();
        entries = new ArrayList<>();
        // Entry.CREATOR rebuilds each entry, so Entry must itself be Parcelable.
        in.readTypedList(entries, Entry.CREATOR);
        filter = in.readInt();
    }
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(description);
        dest.writeTypedList(entries);
        dest.writeInt(filter);
    }
    public static final Creator<Team> CREATOR = new Creator<Team>() {
        public Team createFromParcel(Parcel in) {
            return new Team(in);
        }
        public Team[] newArray(int size) {
            return new Team[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public int getFilter() {
        return filter;
    }

    @Override
    public String toString() {
        return "Team{" +
                "id=" + id +
                ", description='" + description + '\'' +
                ", entries=" + entries +
                ", filter=" + filter +
                '}';
    }

}
