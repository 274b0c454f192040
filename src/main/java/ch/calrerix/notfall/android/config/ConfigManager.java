package ch.calrerix.notfall.android.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import ch.calrerix.notfall.android.R;
import ch.calrerix.notfall.android.auth.AuthenticationContext;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

import roboguice.util.Ln;

/**
 * Singleton cache of parsed configurations keyed by login token, where the key null holds the
 * anonymous configuration. Each configuration lives in filesDir/config.<token>/config.json, with
 * "default" standing in for the null token. ETags, the last update time and the org unit and team
 * selections are kept in the "config" shared preferences.
 */
@Singleton
public class ConfigManager {
    /**
     * Key: token (null for anonymous configuration), value: parsed configuration
     */
    private Map<String, NotfallConfig> configs;
    @Inject
    private AuthenticationContext authenticationContext;
    private final Context context;

    private static final String CONFIG_FILENAME = "config.json";

    private static final String CONFIG_PREFS_NAME = "config";
    /**
     * Key formats. For token "abc": "config.abc.etag" and "config.abc.selectedOrgUnit". For org
     * unit id 42: "config.abc.42.selectedTeam".
     */
    private static final String CONFIG_PREF_ETAG = "config.%s.etag";
    /**
     * Only one timestamp is kept for all tokens.
     */
    private static final String CONFIG_PREF_LAST_UPDATE = "lastUpdate";
    private static final String CONFIG_PREF_SELECTED_ORG_UNIT = "config.%s.selectedOrgUnit";
    private static final String CONFIG_PREF_SELECTED_TEAM = "config.%s.%s.selectedTeam";
    
    /**
     * Used in both directory names and preference keys whenever the token is null, so the
     * anonymous configuration is stored under "config.default".
     */
    private static final String INEXISTENT_TOKEN = "default";


    @Inject
    public ConfigManager(Context context) {
        this.context = context;
        // The map stays null until first access, so construction does no file IO. The
        // field-injected authenticationContext is only set after the constructor returns, so
        // loading here could not read tokens.
        configs = null;
    }

    // Etag
    private SharedPreferences getConfigPreferences() {
        return context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    public String getConfigETag(String token) {
        String prefName = String.format(CONFIG_PREF_ETAG, (token == null) ? INEXISTENT_TOKEN : token);
        return getConfigPreferences().getString(prefName, null);
    }

    /**
     * Returns the time of the last config update (the epoch if none was recorded).
     */
    public DateTime getLastConfigUpdate() {
        // Falls back to 0 when nothing is stored or after clearLastConfigUpdate, which gives the
        // epoch.
        long lastUpdateMillis = getConfigPreferences().getLong(CONFIG_PREF_LAST_UPDATE, 0L);
        return new DateTime(lastUpdateMillis);
    }

    public void clearLastConfigUpdate() {
        getConfigPreferences().edit().remove(CONFIG_PREF_LAST_UPDATE).commit();
    }
    
    public void touchLastConfigUpdate() {
        getConfigPreferences().edit().putLong(CONFIG_PREF_LAST_UPDATE, DateTime.now().getMillis()).commit();
    }

    // Bundled config reading
    private void extractBundledConfig() {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getResources().openRawResource(R.raw.bundled_config);
            File configFile = new File(getConfigDir(null), CONFIG_FILENAME);
            out = new BufferedOutputStream(new FileOutputStream(configFile));
            IOUtils.copy(in, out);
            Ln.i("Extracted bundled default configuration to " + configFile.getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalStateException("Error while attempting to read bundled config", e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    // File loading
    private File getConfigDir(String token) {
        // mkdirs runs on every call so callers can create files right away. Its result is not
        // checked.
        File configDir = new File(context.getFilesDir(), "config." + ((token == null) ? INEXISTENT_TOKEN : token));
        configDir.mkdirs();
        return configDir;
    }

    /**
     * The map is rebuilt from disk after the write. A failed write is only logged, so the reload
     * still sees the previous file.
     */
    public synchronized void storeConfig(String token, NotfallConfig parsedConfig, byte[] configData, String eTag) {
        Ln.d("storeConfig: configuration (clientId: %d) for token=<hidden>", parsedConfig.getClientId());
        writeConfig(token, parsedConfig, configData, eTag);
        // rebuild internal data structure
        reloadAllConfigurations();
    }

    private void writeConfig(String token, NotfallConfig parsedConfig, byte[] configData, String eTag) {
        // Loads the map before the first write. The public callers rebuild it again afterwards.
        ensureInitialized();

        OutputStream out = null;

        try {
            File configFile = new File(getConfigDir(token), CONFIG_FILENAME);
            File partFile = new File(configFile.getParentFile(), CONFIG_FILENAME + ".part");

            // store the config data; it replaces the previous file only once it is complete
            out = new BufferedOutputStream(new FileOutputStream(partFile));
            int bytes = IOUtils.copy(new ByteArrayInputStream(configData), out);
            out.close();
            if (!partFile.renameTo(configFile)) {
                throw new IOException("Could not replace " + configFile.getName());
            }

            if (token != null)
                Ln.d("Stored new configuration (%d bytes, ETag='%s') for token=<hidden> clientId: %d", bytes, eTag, parsedConfig.getClientId());
            else
                Ln.d("Stored new default configuration (%d bytes, ETag='%s') in file: %s", bytes, eTag, configFile.getAbsolutePath());

            // Store the ETag for this config
            getConfigPreferences().edit().putString(String.format(CONFIG_PREF_ETAG, (token == null) ? INEXISTENT_TOKEN : token), eTag).commit();
        } catch (IOException e) {
            Ln.e(e, "Failed to store new configuration, will fall back to old config");
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    public synchronized void storeAndActivateConfig(String token, NotfallConfig parsedConfig, byte[] configData, String eTag) {
        Ln.d("storeAndActivateConfig: configuration (clientId: %d) for token=<hidden>", parsedConfig.getClientId());
        writeConfig(token, parsedConfig, configData, eTag);
        // The login token is stored before the reload, so the map is rebuilt after the
        // authentication context was updated.
        authenticationContext.storeLoginToken(token);
        // rebuild internal data structure
        reloadAllConfigurations();
    }
    /**
     * Removes only the ETag and the directory. The entry in configs and the selection preferences
     * remain until the next reload.
     */
    public synchronized void removeConfiguration(String token) {
        getConfigPreferences().edit().remove(String.format(CONFIG_PREF_ETAG, token)).commit();
        FileUtils.deleteQuietly(getConfigDir(token));
        Ln.i("Deleted configuration for token=<hidden>");
    }
    
    public synchronized void clear() {
        // Wipes every key of the "config" preferences, including the last update time and all org
        // unit and team selections. The in-memory map is not touched.
        getConfigPreferences().edit().clear().commit();
        FileUtils.deleteQuietly(getConfigDir(null));
        Ln.i("Deleted stored anonymous configuration");
        for (String token : authenticationContext.getAvailableTokens()) {
            FileUtils.deleteQuietly(getConfigDir(token));
            Ln.i("Deleted configuration for token=<hidden>");
        }
    }

    /**
     * A missing file is rethrown as FileNotFoundException so callers can fall back. Any other
     * failure, parse errors included, becomes IllegalStateException.
     */
    private NotfallConfig loadConfigFromFile(String token) throws FileNotFoundException {
        File configFile = new File(getConfigDir(token), CONFIG_FILENAME);
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(configFile));
            NotfallConfig config = new JsonConfigParser().parse(in);
            Ln.d("Loaded config from file '%s' (clientId: %d)", configFile.getName(), config.getClientId());
            return config;
        }
        catch (FileNotFoundException e) {
            Ln.w("Did not find config file: %s", configFile.getName());
            throw e;
        }
        catch(Exception e) {
            Ln.e(e, "Fatal error: failed to parse config");
            throw new IllegalStateException("Failed to parse config from file: "+configFile.getName(), e);
        }
        finally {
            IOUtils.closeQuietly(in);
        }
    }

    private NotfallConfig loadBundledConfig() {
        // Extraction replaces any existing anonymous file before parsing. A missing file after
        // extraction is fatal.
        extractBundledConfig();
        try {
            return loadConfigFromFile(null);
        }
        catch(FileNotFoundException e) {
            throw new IllegalStateException("FATAL: Could not load built-in configuration", e);
        }
    }

    /**
     * This method will actually load the configs from file storage onto our
     * internal data structures. It is called by <tt>ensureInitialized</tt>; you
     * should not have to call it.
     *
     * @see {@link #ensureInitialized()}
     */
    synchronized void reloadAllConfigurations() {
        // A new map replaces the old one instead of clearing it. Views returned earlier by
        // getConfigs keep showing the old map.
        configs = new HashMap<>();
        Ln.d("Loading configs for %d tokens", authenticationContext.getAvailableTokens().size());
        for (String token : authenticationContext.getAvailableTokens()) {
            try {
                configs.put(token, loadConfigFromFile(token));
                Ln.d("Loaded configuration for token=<hidden>");
            }
            catch(FileNotFoundException e) {
                // could not load, discard the configuration directory
                Ln.e("Failed to load configuration for token=<hidden>, discarding the configuration directory");
                // The token's directory and ETag are deleted and the token gets no map entry.
                // getConfig then falls back to the anonymous configuration.
                removeConfiguration(token);
            }
        }
        
        // Load anonymous configuration
        try {
            NotfallConfig defaultConfig = loadConfigFromFile(null);
            // HashMap accepts null keys. After a successful reload the null key is always present,
            // from the stored file or the bundled resource, so getConfig never returns null.
            configs.put(null, defaultConfig);
            Ln.d("Loaded anonymous configuration");
        }
        catch(FileNotFoundException e) {
            Ln.w("Could not find default configuration, will extract bundled configuration");
            configs.put(null, loadBundledConfig());
        }
    }

    /**
     * Ensure that the {@code configs} structure has been initialized.
     * 
     * You must call this method before accessing the {@code configs} structure.
     */
    private void ensureInitialized() {
        if(configs == null) {
            Ln.i("First config access, loading all configurations");
            reloadAllConfigurations();
        }
    }

    /**
     * Find all GCM sender IDs from all current configurations.
     * @see {@link NotfallConfig#getGCMSenderId()}
     */
    public synchronized Set<String> getAvailableGcmSenderIds() {
        Set<String> result = new HashSet<String>();
        ensureInitialized();
        // Null sender IDs are skipped, and equal IDs from several configurations collapse into
        // one.
        for (NotfallConfig config : configs.values()) {
            String gcmSenderId = config.getGCMSenderId();
            if(gcmSenderId != null)
                result.add(gcmSenderId);
        }
        return result;
    }

    /**
     * Read-only view of the current map. It is not synchronized, unlike the public accessors.
     */
    Map<String, NotfallConfig> getConfigs() {
        ensureInitialized();
        return Collections.unmodifiableMap(this.configs);
    }

    /**
     * Retrieve the global configuration for this device.
     *
     * The method will always return a valid config.
     */
    public synchronized NotfallConfig getConfig() {
        ensureInitialized();

        NotfallConfig cfg = null;
        String token = authenticationContext.getSelectedToken();
        if (token == null) {
            // return the anonymous configuration
            cfg = configs.get(null);
        } else {
            // return the configuration for the selected token
            if (!configs.containsKey(token)) {
                Ln.e("No configuration found for token=<hidden> (falling back to default)");
                cfg = configs.get(null);
            } else {
                cfg = configs.get(token);
            }
        }
        return cfg;
    }

    /**
     * For all available configs, retrieve a list of all org units. This is used
     * to e.g. present an org unit selection dialog.
     *
     * <p>The config keys are the authentication tokens; the key {@code null}
     * is used for the anonymous configuration.</p>
     */
    public synchronized List<Pair<String, OrgUnit>> getAllOrgUnits() {
        ensureInitialized();
        List<Pair<String, OrgUnit>> result = new ArrayList<Pair<String, OrgUnit>>();
        // A configuration may appear with the key null (anonymous) as well as with tokens.
        for(Map.Entry<String, NotfallConfig> entry : configs.entrySet()) {
            for(OrgUnit orgUnit : entry.getValue().getOrgUnits().getOrgUnits())
                result.add(Pair.of(entry.getKey(), orgUnit));
        }

        return result;
    }

    /**
     * Retrieve the currently selected org unit.
     *
     * @return The currently selected org unit, or {@code null} if none is
     *         selected.
     *         This org unit and the return value of
     *         {@link AuthenticationContext#getSelectedToken()} are linked.
     *
     * @see {@link AuthenticationContext#getSelectedToken()}
     * @see {@link #getCurrentContentFilter()}
     */
    public synchronized OrgUnit getSelectedOrgUnit() {
        OrgUnit result = null;

        String token = authenticationContext.getSelectedToken();
        // With no token selected the result is null, even if the anonymous configuration has org
        // units.
        if (token == null) {
            // anonymous authentication has no org units
        } else {
            // try to load from preferences
            NotfallConfig cfg = getConfig();

            // The selection is stored by description and matched with equals. The first unit with
            // that description wins.
            String selectedOrgUnit = getConfigPreferences().getString(String.format(CONFIG_PREF_SELECTED_ORG_UNIT, token), null);
            boolean found = false;
            if (selectedOrgUnit != null) {
                for (OrgUnit orgUnit : cfg.getOrgUnits().getOrgUnits()) {
                    if (orgUnit.getDescription().equals(selectedOrgUnit)) {
                        result = orgUnit;
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                // fall back to default org unit and store that choice
                Ln.w("Falling back to default org unit");
                // With no org units, nothing is stored and null is returned. Otherwise the first
                // unit is persisted, so later calls return it without falling back. cfg may be the
                // anonymous configuration if the token has no entry.
                if (cfg.getOrgUnits().getOrgUnits().size() == 0) {
                    result = null;
                } else {
                    result = cfg.getOrgUnits().getOrgUnits().get(0);
                    getConfigPreferences().edit().putString(String.format(CONFIG_PREF_SELECTED_ORG_UNIT, token), result.getDescription()).commit();
                }
            }
        }
        return result;
    }

    /**
     * Returns the currently selected org unit ID as a string
     */
    public String getSelectOrgUnitIdAsString() {
        OrgUnit orgUnit = getSelectedOrgUnit();
        // Empty string when no org unit is selected.
        return (orgUnit == null) ? ("") : String.valueOf(orgUnit.getId());
    }
    
    /**
     * Retrieve the current content filter: the global content filter of the
     * current configuration combined with the content filter of the selected
     * org unit, if any.
     *
     * @see {@link #getSelectedOrgUnit()}
     */
    public synchronized Set<String> getCurrentContentFilter() {
        // A set, so filters present both globally and on the org unit appear once. Order is not
        // kept.
        Set<String> filters = new HashSet<String>();

        for (String globalFilterItem : getConfig().getGlobalContentFilter().getFilters())
            filters.add(globalFilterItem);

        OrgUnit orgUnit = getSelectedOrgUnit();
        if (orgUnit != null)
            for (String orgFilterItem : getSelectedOrgUnit().getContentFilter().getFilters())
                filters.add(orgFilterItem);

        return filters;
    }

    /**
     * Switch to the org unit named {@code orgUnitName} in the configuration
     * for the given token, and select that token.
     *
     * @param token The token of the configuration that should be used
     * @param orgUnitName The description of the org unit to select
     *
     * @return true if the switch was successful, false if the org unit wasn't found
     */
    public synchronized boolean switchOrgUnit(String token, String orgUnitName) {
        ensureInitialized();

        // token may be null, which selects the anonymous configuration.
        if(configs.keySet().contains(token)) {
            // find the org unit
            OrgUnit newOrgUnit = null;
            for(OrgUnit orgUnit : configs.get(token).getOrgUnits().getOrgUnits()) {
                if(orgUnit.getDescription().equals(orgUnitName)) {
                    newOrgUnit = orgUnit;
                    break;
                }
            }
            if(newOrgUnit != null) {
                // Captured before the preference is written, because getSelectedOrgUnit reads that
                // preference.
                OrgUnit oldOrgUnit = getSelectedOrgUnit();
                String oldToken = authenticationContext.getSelectedToken();
                // switch to the new org unit
                getConfigPreferences().edit().putString(String.format(CONFIG_PREF_SELECTED_ORG_UNIT, token), orgUnitName).commit();
                // Potentially fire events
                if (!tokensAreEqual(oldToken, token) || !orgUnitsAreEqual(oldOrgUnit, newOrgUnit)) {
                    // Sent only when the token or the org unit id changes. LocalBroadcastManager
                    // queues the intent rather than delivering it inline.
                    LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(ConfigUpdateReceiver.ORG_UNIT_CHANGED));
                }
                // switch to the correct token
                authenticationContext.setSelectedToken(token);
                Ln.i("Switched to orgUnit: " + newOrgUnit);
                return true;
            }
            else {
                Ln.e("Can not switch to org unit '"+orgUnitName+"', it is not contained in config for token=<hidden>");
                return false;
            }
        }
        else {
            Ln.e("Can not switch to token=<hidden> because we do not have config for it");
            return false;
        }
    }
    
    /**
     * Switch to the org unit that has the given teamsFilter. This method
     * iterates over all configurations that are currently installed.
     *
     * <p>
     * If multiple org units have teamsFilter, the first match we find will be
     * selected.
     * </p>
     *
     * @param teamsFilter The teams filter of the org unit to select
     * @return true if the switch was successful, false if the org unit wasn't
     * found
     */
    public synchronized boolean switchToOrgUnit(int teamsFilter) {
        // Try the current configuration first
        for(OrgUnit orgUnit : getConfig().getOrgUnits().getOrgUnits()) {
            // The current configuration is searched first, so its token is kept when several
            // configurations have a matching unit.
            if (orgUnit.getTeamsFilter() == teamsFilter) {
                Ln.i("OrgUnit with teamsFilter %d is contained in current config, switching to it", teamsFilter);
                return switchOrgUnit(authenticationContext.getSelectedToken(), orgUnit.getDescription());
            }
        }
        // Try all other installed configurations
        ensureInitialized();
        // HashMap iteration order is unspecified, so it is undefined which configuration wins
        // among several matches.
        for (Map.Entry<String, NotfallConfig> cfgEntry : configs.entrySet()) {
            NotfallConfig cfg = cfgEntry.getValue();
            for (OrgUnit orgUnit : cfg.getOrgUnits().getOrgUnits()) {
                if (orgUnit.getTeamsFilter() == teamsFilter) {
                    Ln.i("Found orgUnit with teamsFilter = %d, switching to configuration for client %d", teamsFilter, cfg.getClientId());
                    switchOrgUnit(cfgEntry.getKey(), orgUnit.getDescription());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the team that is currently selected for the current token/orgUnit
     * combination. Returns the first team if no team is selected.
     * <p>
     * Returns <code>null</code> if there is currently no token/orgUnit
     * combination selected.
     * </p>
     */
    public Team getSelectedTeamForCurrentContext() {
    	Team result;
    	OrgUnit currentOrgUnit = getSelectedOrgUnit();
    	if (currentOrgUnit != null) {
    		// The key combines token and org unit id. It reads 0 when nothing was stored for this
    		// pair.
    		long currentTeamId = getConfigPreferences().getLong(String.format(CONFIG_PREF_SELECTED_TEAM, authenticationContext.getSelectedToken(), currentOrgUnit.getId()), 0);
    		// Looked up among all teams of the configuration, not only those matching the org
    		// unit's teams filter.
    		result = getConfig().getTeams().getTeamForId(currentTeamId);
    		if (result == null) {
    			List<Team> teams = getAvailableTeamsForSelectedOrgUnit();
    			// When the stored id resolves to no team, the first team of the filtered list is
    			// used, or null if that list is empty.
    			result = (teams.size() > 0) ? teams.get(0) : null;
    		}
    	}
    	else {
    		result = null;
    	}
    	return result;
    }
    
    /**
     * Set the currently selected team for the current token/orgUnit combination
     */
    public void setSelectedTeam(Team selectedTeam) {
    	// Read before writing, so the comparison is against the previously effective team,
    	// including the first-team fallback.
    	Team oldTeam = getSelectedTeamForCurrentContext();
    	OrgUnit currentOrgUnit = getSelectedOrgUnit();
    	// A null team, or no selected org unit, stores nothing and sends no event.
    	if ((selectedTeam != null) && (currentOrgUnit != null)) {
    		getConfigPreferences().edit().putLong(String.format(CONFIG_PREF_SELECTED_TEAM, authenticationContext.getSelectedToken(), currentOrgUnit.getId()), selectedTeam.getId()).commit();
    		// fire TEAM_CHANGED event
            if(oldTeam != null && oldTeam.getId() != selectedTeam.getId())
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(ConfigUpdateReceiver.TEAM_CHANGED));
    	}
    }



    /**
     * Get all teams that can be selected for the current org unit
     */
    public List<Team> getAvailableTeamsForSelectedOrgUnit() {
    	List<Team> result;
    	OrgUnit currentOrgUnit = getSelectedOrgUnit();
    	if (currentOrgUnit != null) {
    		// Teams are filtered by the org unit's teams filter value.
    		result = getConfig().getTeams().getTeamsFiltered(currentOrgUnit.getTeamsFilter());
    	}
    	else {
    		result = new ArrayList<Team>(0);
    	}
    	return result;
    }
    
    /**
     * Compare if two tokens are equal, including null tokens.
     */
    private boolean tokensAreEqual(String token1, String token2) {
		// Two null tokens count as equal.
		return (token1 != null)
				? token1.equals(token2)
				: token2 == null;
	}

	/**
     * Compare if two org units are equal, including null org units.
     */
    private boolean orgUnitsAreEqual(OrgUnit orgUnit1, OrgUnit orgUnit2) {
		// Org units compare by id only. Two nulls count as equal.
		if (orgUnit1 != null)
    		return (orgUnit2 != null) && (orgUnit1.getId() == orgUnit2.getId());
    	else
    		return orgUnit2 == null;
	}
}
