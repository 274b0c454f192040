/*
 * Represents a contact person read from JSON, with every field optional. Names and phone numbers
 * are copied as raw text, the two phone actions are parsed into Uri values, and only the function
 * is localized through I18NHelper. getDisplayName combines the names for display. The class is
 * Parcelable; the parcel constructor must read the seven fields in the same order and with the
 * same kinds (string or Parcelable Uri) that writeToParcel writes.
 */
package ch.calrerix.notfall.android.config;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A person.
 *
 */
public class Person implements Parcelable {

    /**
     * Firstname of the person
     */
    private String firstName;

    /**
     * Lastname of a person
     */
    private String lastName;

    /**
     * Phone number of the person, may be {@code null}
     */
    private String landlinePhoneNumber;

    /**
     * Uri to call the persons landline
     */
    private Uri landlinePhoneNumberAction;

    /**
     * Phone number of the person, may be {@code null}
     */
    private String mobilePhoneNumber;

    /**
     * Uri to call the persons mobile
     */
    private Uri mobilePhoneNumberAction;

    /**
     * Persons function
     */
    private String function;

    /**
     * Instantiate a new person.
     *
     * @param personNode the person node
     * @param i18NHelper The i18n helper
     */
    public Person(JsonNode personNode, I18NHelper i18NHelper) {

        if (i18NHelper == null) {
            throw new IllegalStateException("I18NHelper instance expected.");
        }
        // hasNonNull leaves a field null when the key is absent or holds JSON null. textValue also
        // gives null for a non-string value such as an unquoted phone number.
        if (personNode.hasNonNull("Vorname")) {
            firstName = personNode.get("Vorname").textValue();
        }
        if (personNode.hasNonNull("Nachname")) {
            lastName = personNode.get("Nachname").textValue();
        }
        if (personNode.hasNonNull("TelefonFestnetz")) {
            landlinePhoneNumber = personNode.get("TelefonFestnetz").textValue();
        }
        if (personNode.hasNonNull("TelefonMobil")) {
            mobilePhoneNumber = personNode.get("TelefonMobil").textValue();
        }
        if (personNode.hasNonNull("TelefonFestnetzAction")) {
            // Uri.parse does not validate, so any string is kept as a Uri.
            landlinePhoneNumberAction = Uri.parse(personNode.get("TelefonFestnetzAction").textValue());
        }
        if (personNode.hasNonNull("TelefonMobilAction")) {
            mobilePhoneNumberAction = Uri.parse(personNode.get("TelefonMobilAction").textValue());
        }
        if (personNode.hasNonNull("Funktion")) {
            // "Funktion" is the only field passed through the helper, so it is the only one that
            // can vary by language.
            function = i18NHelper.getLocalizedString(personNode.get("Funktion"));
        }
    }

    /**
     * The Uri fields are read with Uri's class loader, matching the writeParcelable calls.
     */
    private Person(Parcel in) {
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.landlinePhoneNumber = in.readString();
        this.landlinePhoneNumberAction = in.readParcelable(Uri.class.getClassLoader());
        this.mobilePhoneNumber = in.readString();
        this.mobilePhoneNumberAction = in.readParcelable(Uri.class.getClassLoader());
        this.function = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(landlinePhoneNumber);
        dest.writeParcelable(landlinePhoneNumberAction, 0);
        dest.writeString(mobilePhoneNumber);
        dest.writeParcelable(mobilePhoneNumberAction, 0);
        dest.writeString(function);
    }

    /**
     * Never returns null. A first name X and a last name Y give "X Y", a last name alone gives
     * just Y, and a first name without a last name gives "".
     */
    public String getDisplayName() {
        if (firstName != null && lastName != null)
            return firstName + " " + lastName;
        else if (lastName != null)
            return lastName;
        else
            return "";
    }
    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLandlinePhoneNumber() {
        return landlinePhoneNumber;
    }

    public Uri getLandlinePhoneNumberAction() {
        return landlinePhoneNumberAction;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public Uri getMobilePhoneNumberAction() {
        return mobilePhoneNumberAction;
    }

    public String getFunction() {
        return function;
    }

    @Override
    public String toString() {
        return "Person{" +
                "firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", landlinePhoneNumber='" + landlinePhoneNumber + '\'' +
                ", landlinePhoneNumberAction='" + landlinePhoneNumberAction + '\'' +
                ", mobilePhoneNumber='" + mobilePhoneNumber + '\'' +
                ", mobilePhoneNumberAction='" + mobilePhoneNumberAction + '\'' +
                ", function='" + function + '\'' +
                '}';
    }

    public static final Creator<Person> CREATOR = new Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel source) {
            return new Person(source);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };
}
