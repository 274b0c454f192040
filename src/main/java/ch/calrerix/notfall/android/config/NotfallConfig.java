/*
 * Turns a Jackson JSON tree with a required "Config" object and "Resources" object into typed
 * config sections, all built once in the constructor. A single I18NHelper is created first and
 * shared by every section that needs localized text. Its inputs are the optional "Sprache", the
 * device language and "Defaultsprache". Most sections are cached in fields and returned by plain
 * getters. Action URLs, titles and plain string values are instead looked up on every call through
 * getConfigValue, which prefers an optional "Config-Android" node over "Config". Resource lookups
 * go through Resources and pick one representation per display scale via DeviceHelper.
 */
package ch.calrerix.notfall.android.config;

import android.content.Context;
import android.net.Uri;

import ch.calrerix.notfall.android.util.DeviceHelper;
import ch.calrerix.notfall.android.util.I18NHelper;
import ch.calrerix.notfall.android.util.UriHelper;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import roboguice.util.Ln;

/**
 * The Notfall config. Contains complete set of information for this client to run.
 *
 */
public class NotfallConfig {

    /**
     * Created once in the constructor and passed to each localized section. It is also reused by
     * the Krisenszenarien, Settings and Mailbox getters, so lazily read titles use the same
     * language inputs as the cached sections.
     */
    private final I18NHelper i18NHelper;

    /**
     * Kept so getConfigValue can resolve keys after construction; it is assigned only after all
     * validation has passed and the helper exists.
     */
    private JsonNode rootNode;
    // Config node
    /** Client id. */
    private int clientId;
    private Uri pushServiceUrl;
    private String defaultSprache;
    private String sprache;
    private Menu mainMenu;
    private SubMenus subMenus;
    private Teams teams;
    private ColorScheme colorScheme;
    private Texts texts;
    private AnimatedTexts animatedTexts;
    private OrgUnits orgUnits;
    private ContentFilter globalContentFilter;
    // Resources node
    private Resources resources;
    private AppUpdates appUpdates;
    private Alerts alerts;
    private RegisterUrl registerUrl;
    /**
     * Both number lists are unmodifiable and are empty rather than null when "Notrufnummern" or
     * its sub-array is absent.
     */
    private List<NotfallnummerItem> blaulichtnummern;
    private List<NotfallnummerItem> notfallnummern;
    /**
     * Stays null when Config has no "Information" key, so callers of getInformation must handle
     * null.
     */
    private Information information;
    /**
     * Stays null when Config has no "ApplicationIcon" key.
     */
    private String applicationIconResourceName;
    /**
     * False unless "SliderEnabled" is present and is a JSON boolean true; Jackson's booleanValue
     * gives false for a non-boolean node such as the string "true".
     */
    private boolean sliderEnabled;

    /**
     * Instantiate a new NotfallConfig.
     *
     * @param rootNode the root node, must not be {@code null}.
     */
    public NotfallConfig(JsonNode rootNode) {
        // The object check matters because get on an array or value node returns null rather than
        // failing, so the checks below would give misleading errors.
        if (rootNode == null || !rootNode.isObject()) {
            throw new IllegalArgumentException("Root node must be non-null and of object type");
        }

        if (!rootNode.hasNonNull("Config")) {
            throw new IllegalArgumentException("Config node missing");
        }

        if (!rootNode.hasNonNull("Resources")) {
            throw new IllegalArgumentException("Resources node missing");
        }

        JsonNode configNode = rootNode.get("Config");

        // Each listed key must be present and not JSON null. One missing key rejects the whole
        // config before any section is built.
        if (!configNode.hasNonNull("Defaultsprache") ||
                !configNode.hasNonNull("SubMenus") ||
                !configNode.hasNonNull("MainMenu") ||
                !configNode.hasNonNull("Teams") ||
                !configNode.hasNonNull("ColorScheme") ||
                !configNode.hasNonNull("Verwaltungseinheiten") ||
                !configNode.hasNonNull("AnimatedTexts") ||
                !configNode.hasNonNull("Texts") ||
                !configNode.hasNonNull("GlobalContentFilter") ||
                !configNode.hasNonNull("AppUpdates")) {
            throw new IllegalArgumentException("Required config sub-nodes are missing");
        }

        // Read the basic config values
        clientId = configNode.get("MandantId").intValue();
        pushServiceUrl = Uri.parse(configNode.get("PushServiceUrl").textValue());
        defaultSprache = configNode.get("Defaultsprache").textValue();
        // A missing "Sprache", or one holding JSON null, yields null here and selects the
        // two-argument helper below.
        sprache = configNode.path("Sprache").textValue();

        // With "Sprache" set, the helper receives three language candidates in this order:
        // configured, device (an ISO code such as "de" from the default Locale), default. Without
        // it, the helper receives only the device and default languages.
        if (sprache != null) {
            i18NHelper = new I18NHelper(sprache, Locale.getDefault().getLanguage(), defaultSprache);
        } else {
            i18NHelper = new I18NHelper(Locale.getDefault().getLanguage(), defaultSprache);
        }

        // No section constructor reads this field; only getConfigValue uses it later.
        this.rootNode = rootNode;
        mainMenu = new Menu(configNode.get("MainMenu"), i18NHelper);
        subMenus = new SubMenus(configNode.get("SubMenus"), i18NHelper);
        teams = new Teams(configNode.get("Teams"), i18NHelper);
        colorScheme = new ColorScheme(configNode.get("ColorScheme"));
        texts = new Texts(configNode.get("Texts"), i18NHelper);
        animatedTexts = new AnimatedTexts(configNode.get("AnimatedTexts"), i18NHelper);
        orgUnits = new OrgUnits(configNode.get("Verwaltungseinheiten"), i18NHelper);
        this.globalContentFilter = new ContentFilter(configNode.get("GlobalContentFilter"));

        // "Resources" is the only section read from the root instead of from "Config".
        resources = new Resources(rootNode.get("Resources"));

        appUpdates = new AppUpdates(configNode.get("AppUpdates"), i18NHelper);
        // "Alerts" and "RegisterUrl" were not part of the required-key check, so these
        // constructors receive whatever get returns, which is null for an absent key.
        alerts = new Alerts(configNode.get("Alerts"), i18NHelper);
        registerUrl = new RegisterUrl(configNode.get("RegisterUrl"), i18NHelper);

        JsonNode notrufnummernNode = configNode.get("Notrufnummern");
        List<NotfallnummerItem> blaulichtnummernList = new ArrayList<NotfallnummerItem>();
        List<NotfallnummerItem> notrufnummernList = new ArrayList<NotfallnummerItem>();

        // Both sub-arrays are optional and independent. Items keep the order they have in the
        // config.
        if (notrufnummernNode != null) {

            JsonNode blaulichtnummernNode = notrufnummernNode.get("Blaulichtnummern");
            if (blaulichtnummernNode != null) {
                // Jackson's iterator yields the elements of an array in order; for an object it
                // yields the field values.
                Iterator<JsonNode> blaulichtnummernIt = blaulichtnummernNode.iterator();

                while (blaulichtnummernIt.hasNext()) {
                    blaulichtnummernList.add(new NotfallnummerItem(blaulichtnummernIt.next(), i18NHelper));
                }
            }

            JsonNode notfallnummernNode = notrufnummernNode.get("Notfallnummern");
            if (notfallnummernNode != null) {
                Iterator<JsonNode> notfallnummernIt = notfallnummernNode.iterator();

                while (notfallnummernIt.hasNext()) {
                    notrufnummernList.add(new NotfallnummerItem(notfallnummernIt.next(), i18NHelper));
                }
            }

        }

        // Wrapped so callers cannot change the lists held by this shared config.
        this.blaulichtnummern = Collections.unmodifiableList(blaulichtnummernList);
        this.notfallnummern = Collections.unmodifiableList(notrufnummernList);

        // Unlike the hasNonNull checks elsewhere, has is true for an explicit JSON null, so
        // "Information": null still constructs an Information from a null node.
        if (configNode.has("Information")) {
            information = new Information(configNode.get("Information"));
        }

        final JsonNode applicationIconNode = configNode.get("ApplicationIcon");
        if (applicationIconNode != null) {
            // The icon name goes through the helper, so it can differ per language like any other
            // localized string.
            this.applicationIconResourceName = i18NHelper.getLocalizedString(applicationIconNode);
        }

        sliderEnabled = configNode.hasNonNull("SliderEnabled") && configNode.get("SliderEnabled").booleanValue();
    }

    /**
     * Looks the key up anew on every call, with no caching. A non-null value in "Config-Android"
     * wins; a missing key or a JSON null there falls through to "Config". For example, if both
     * nodes define "StatusUrl", the Android value is returned. When neither node holds a non-null
     * value, a warning is logged and null is returned.
     */
    private JsonNode getConfigValue(final String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Key must be non-null and non-empty");
        }

        JsonNode result;

        JsonNode configAndroidNode = rootNode.get("Config-Android");
        JsonNode configNode = rootNode.get("Config");

        if (configAndroidNode != null && configAndroidNode.hasNonNull(key)) {
            result = configAndroidNode.get(key);
        } else if (configNode.hasNonNull(key)) {
            result = configNode.get(key);
        } else {
            Ln.w("Requested config value not found: " + key);
            result = null;
        }

        return result;
    }

    public String getSprache() {
        return sprache;
    }

    public String getDefaultSprache() {
        return defaultSprache;
    }

    public Menu getMainMenu() {
        return this.mainMenu;
    }

    public SubMenus getSubMenus() {
        return this.subMenus;
    }

    public Resources getResources() {
        return this.resources;
    }

    public Teams getTeams() {
        return this.teams;
    }

    public Information getInformation() {
        return information;
    }

    public OrgUnits getOrgUnits() {
        return this.orgUnits;
    }

    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    public Texts getTexts() {
        return texts;
    }

    public AnimatedTexts getAnimatedTexts() {
        return animatedTexts;
    }

    public ContentFilter getGlobalContentFilter() {
        return globalContentFilter;
    }

    public Uri getPushServiceUrl() {
        return pushServiceUrl;
    }

    public List<NotfallnummerItem> getBlaulichtnummern() {
        return blaulichtnummern;
    }

    public List<NotfallnummerItem> getNotfallnummern() {
        return notfallnummern;
    }

    public AppUpdates getAppUpdates() {
        return appUpdates;
    }

    public Alerts getAlerts() {
        return alerts;
    }

    public RegisterUrl getRegisterUrl() {
        return registerUrl;
    }

    public int getClientId() {
        return clientId;
    }

    /**
     * Goes through getConfigStringValue, so the result is null when the key is missing or not a
     * JSON string.
     */
    public String getGCMSenderId() {
        return this.getConfigStringValue("GoogleGCMSenderId");
    }

    /**
     * The "KrisenszenarienUrl" value is an object. Its localized "Action" is combined by UriHelper
     * with the token, content filter and selected org unit. The result is null when neither config
     * node has the key.
     */
    public Uri getKrisenszenarienUrl(String token, Set<String> contentFilter, String selectedOrgUnitId) {
        Uri result;

        JsonNode krisenSzenarienNode = getConfigValue("KrisenszenarienUrl");

        if (krisenSzenarienNode == null) {
            result = null;
        } else {
            String action = i18NHelper.getLocalizedString(krisenSzenarienNode.get("Action"));
            result = UriHelper.getActionUri(action, token, contentFilter, selectedOrgUnitId);
        }

        return result;
    }

    /**
     * Reads the localized "Titel" of the same object; each of these getters looks the node up
     * again.
     */
    public String getKrisenszenarienTitel() {
        String result;

        JsonNode krisenszenarienNode = getConfigValue("KrisenszenarienUrl");

        if (krisenszenarienNode == null) {
            result = null;
        } else {
            result = i18NHelper.getLocalizedString(krisenszenarienNode.get("Titel"));
        }

        return result;
    }

    /**
     * Returns the localized "Icon" of the same object, or null when the object is absent.
     */
    public String getKrisenszenarienIcon() {
        String result;

        JsonNode krisenszenarienNode = getConfigValue("KrisenszenarienUrl");

        if (krisenszenarienNode == null) {
            result = null;
        } else {
            result = i18NHelper.getLocalizedString(krisenszenarienNode.get("Icon"));
        }

        return result;
    }

    /**
     * Builds the URI the same way as getKrisenszenarienUrl but returns it as a String.
     */
    public String getSettingsUrl(String token, Set<String> contentFilter, String selectedOrgUnitId) {

        String result;

        JsonNode settingsNode = getConfigValue("SettingsUrl");

        if (settingsNode == null) {
            result = null;
        } else {

            String action = i18NHelper.getLocalizedString(settingsNode.get("Action"));
            result = UriHelper.getActionUri(action, token, contentFilter, selectedOrgUnitId).toString();
        }


        return result;

    }

    /**
     * Returns the localized "Titel" of the "SettingsUrl" object, or null when the object is
     * absent.
     */
    public String getSettingsTitle() {
        String result;

        JsonNode settingsNode = getConfigValue("SettingsUrl");

        if (settingsNode == null) {
            result = null;
        } else {
            result = i18NHelper.getLocalizedString(settingsNode.get("Titel"));
        }

        return result;
    }

    /**
     * Builds the URI from the localized "Action" of the "MailboxUrl" object and returns it as a
     * String.
     */
    public String getMailboxUrl(String token, Set<String> contentFilter, String selectedOrgUnit) {

        String result;
        JsonNode mailBoxNode = getConfigValue("MailboxUrl");
        if (mailBoxNode == null) {
            result = null;
        } else {
            String action = i18NHelper.getLocalizedString(mailBoxNode.get("Action"));
            result = UriHelper.getActionUri(action, token, contentFilter, selectedOrgUnit).toString();
        }

        return result;
    }

    public String getMailboxTitle() {
        String result;
        JsonNode mailBoxNode = getConfigValue("MailboxUrl");
        if (mailBoxNode == null) {
            result = null;
        } else {
            result = i18NHelper.getLocalizedString(mailBoxNode.get("Titel"));
        }

        return result;

    }

    public String getSyncStatusUrl() {
        return this.getConfigStringValue("StatusUrl");
    }

    public String getAlarmApiUrl() {
        return this.getConfigStringValue("AlarmApiUrl");
    }

    public String getMailboxApiUrl() {
        return this.getConfigStringValue("PostfachApiUrl");
    }

    public String getLoggingApiUrl() {
        return this.getConfigStringValue("LoggingApiUrl");
    }

    /**
     * A present but non-string value is treated as missing. For example, "LoggingApiUrl": 5
     * returns null and logs a warning. An absent key logs twice, once here and once in
     * getConfigValue.
     */
    public String getConfigStringValue(final String key) {

        String result;

        JsonNode configValue = getConfigValue(key);
        if (configValue == null || !configValue.isTextual()) {
            Ln.w("Requested string config value not found, or not a textual node: " + key);
            result = null;
        } else {
            result = configValue.textValue();
        }

        return result;
    }

    public String getApplicationIconResourceName() {
        return applicationIconResourceName;
    }

    /**
     * Gets the correct resource representation based on the devices size.
     *
     * @param context      The context to get the device's configuration.
     * @param resourceName The resource's universal name, as defined in the JSON config.
     * @return The representation that best fits the device's size.
     */
    public ResourceRepresentation getResourceRepresentation(Context context, String resourceName) {
        ResourceRepresentation result;
        // Representations come from the "Resources" section, keyed by the universal resource name.
        List<ResourceRepresentation> reprs = resources.getResourceRepresentations(resourceName);

        // An unknown name and an empty list both lead to null, not an exception.
        if (reprs == null || reprs.size() == 0) {
            Ln.w("Resource name not found in config, or no representations: " + resourceName);
            result = null;
        } else if (reprs.size() == 1) {
            result = reprs.get(0);
        } else {
            // Order list by scale, unspecified scales first
            ArrayList<ResourceRepresentation> sortedList = new ArrayList<>(reprs);
            // Representations without a scale sort first; the others sort ascending by their
            // scale's compareTo. Collections.sort is stable, so equal scales keep their config
            // order.
            Collections.sort(sortedList, new Comparator<ResourceRepresentation>() {
                @Override
                public int compare(ResourceRepresentation lhs, ResourceRepresentation rhs) {

                    if (lhs.getScale() == null && rhs.getScale() == null) {
                        return 0;
                    } else if (lhs.getScale() == null && rhs.getScale() != null) {
                        return -1;
                    } else if (lhs.getScale() != null && rhs.getScale() == null) {
                        return 1;
                    }

                    return lhs.getScale().compareTo(rhs.getScale());
                }
            });

            // The display scale index is used 1-based and must not exceed the number of
            // representations. For example, scales [3, null, 2] sort to [null, 2, 3], and an index
            // of 2 picks the one with scale 2.
            result = sortedList.get(DeviceHelper.getDisplayScaleIndex(context) - 1);
        }

        return result;
    }

    public boolean isSliderEnabled() {
        return sliderEnabled;
    }

    @Override
    public String toString() {
        // Only some sections are included; the string-valued lookups and number lists are left
        // out.
        return "NotfallConfig{" +
                "mainMenu=" + mainMenu +
                ", subMenus=" + subMenus +
                ", resources=" + resources +
                ", teams=" + teams +
                ", information=" + information +
                ", colorScheme=" + colorScheme +
                ", clientId='" + clientId + '\'' +
                ", orgUnits=" + orgUnits +
                '}';
    }
}
