/*
 * Maps every field name of a JSON object to its value as localized by I18NHelper and serves those
 * strings by key. The KEY_ constants name the fields that the app looks up.
 */
package ch.calrerix.notfall.android.config;

import ch.calrerix.notfall.android.util.I18NHelper;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Simple key-value mapping which contains the localized texts and messages
 * of the mobile application.
 *
 * The 'key' is the field name found in the given JSON object; the value is
 * localized by the given I18NHelper.
 */
public class Texts {

    /**
     * Each constant's value, not its name, must match a field name in the texts object, or getText
     * returns null for it.
     */
    public static final String KEY_MISSING_ORGANISATION = "MissingOrganisation";
    public static final String KEY_LOGIN_TOKEN_UPDATED = "LoginTokenUpdated";
    public static final String KEY_APP_NOT_FOUND = "AppNotFound";
    public static final String KEY_TEAMS_TITEL = "TeamsTitel";
    public static final String KEY_SELECT_KRISENTEAM = "SelectKrisenteam";
    public static final String KEY_PHONE_TYPE_MOBILE = "PhoneTypeMobile";
    public static final String KEY_PHONE_TYPE_TELEFON = "PhoneTypeTelefon";
    public static final String KEY_MESSAGE_TEXTBOX_PLACEHOLDER = "Message_TextBoxPlaceholder";
    public static final String KEY_MESSAGE_SENT_SUCCESS = "Message_Sent_Success";
    public static final String KEY_MESSAGE_SENT_FAILURE = "Message_Sent_Failure";
    public static final String KEY_MESSAGE_SENDING = "Message_Sending";
    public static final String KEY_MESSAGE_TITEL = "Message_Titel";
    /**
     * The JSON key is "Send", although the constant is named KEY_SENDEN.
     */
    public static final String KEY_SENDEN = "Send";
    public static final String KEY_UPDATE_TEXT = "UpdateText";
    public static final String KEY_UPDATE = "Update";
    public static final String KEY_CANCEL = "Cancel";
    public static final String KEY_CALL = "Call";
    public static final String KEY_SELECT_ORGANISATION_TITEL = "SelectOrganisationTitel";
    public static final String KEY_ERROR = "Error";
    public static final String KEY_IN_PROGRESS = "InProgress";
    public static final String KEY_OK = "Ok";
    public static final String KEY_YES = "Yes";
    public static final String KEY_NO = "No";
    /**
     * The JSON key is "RegistrierungUngueltig", which differs from the constant's name.
     */
    public static final String KEY_REGISTRATION_FAILED = "RegistrierungUngueltig";
    /**
     * The JSON key is "Ortungsinformation", which differs from the constant's name.
     */
    public static final String KEY_LOCATION_PERMISSION_RATIONALE = "Ortungsinformation";
    public static final String KEY_TOKEN_DETECT_IMPRECISE = "TokenDetectImprecise";

    /**
     * Filled only in the constructor and read only through getText, so no caller can change it.
     */
    private final Map<String,String> texts;

    public Texts(JsonNode node, I18NHelper i18NHelper) {
        if(i18NHelper == null) {
            throw new IllegalStateException("I18NHelper instance expected.");
        }
        // HashMap drops the JSON order; that is harmless because entries are only ever fetched by
        // key.
        this.texts = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> it = node.fields();
        while(it.hasNext()) {
            Map.Entry<String,JsonNode> field = it.next();
            final String key = field.getKey();
            // Every field value is localized once, here, so getText only looks up the stored
            // string.
            final String value = i18NHelper.getLocalizedString(field.getValue());
            texts.put(key,value);
        }
    }


    /**
     * Returns null for a key that was absent from the JSON, so callers must handle a missing text.
     */
    public String getText(String key) {
        return texts.get(key);
    }


    @Override
    public String toString() {
        return "Texts{" +
                "texts=" + texts +
                '}';
    }
}
