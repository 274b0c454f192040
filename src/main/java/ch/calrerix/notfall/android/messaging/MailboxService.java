/*
 * Posts an alarm payload as a JSON object to an endpoint read from the app configuration,
 * authenticating with the currently selected token in a "token" request header. Endpoint URLs are
 * resolved from ConfigManager on every call, so a changed config takes effect on the next send. A
 * missing or malformed URL is logged and turns into a false result rather than an exception, while
 * network and serialization failures reach the caller as IOException.
 */
package ch.calrerix.notfall.android.messaging;

import ch.calrerix.notfall.android.auth.AuthenticationContext;
import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.NotfallConfig;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import roboguice.util.Ln;

@Singleton
public class MailboxService {
    private static final String HEADER_TOKEN = "token";
    private static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

    @Inject
    private AuthenticationContext authenticationContext;

    @Inject
    private ConfigManager configManager;

    private URL getMailboxApiUrl() {
        URL url = null;
        NotfallConfig config = configManager.getConfig();
        if (config.getMailboxApiUrl() == null) {
            Ln.w("No mailbox api URL in config");
        } else {
            try {
                url = new URL(config.getMailboxApiUrl());
            } catch (MalformedURLException e) {
                Ln.e(e, "Bad mailbox URL in config: %s", config.getMailboxApiUrl());
            }
        }
        return url;
    }

    /**
     * Returns null both when the alarm URL is absent and when it cannot be parsed, so callers only
     * need one check for "no endpoint".
     */
    private URL getAlarmApiUrl() {
        URL url = null;
        NotfallConfig config = configManager.getConfig();
        if (config.getAlarmApiUrl() == null) {
            Ln.w("No alarm api URL in config");
        } else {
            try {
                url = new URL(config.getAlarmApiUrl());
            } catch (MalformedURLException e) {
                Ln.e(e, "Bad alarm apiURL in config: %s", config.getAlarmApiUrl());
            }
        }
        return url;
    }

    /**
     * Returns true only when the server answers exactly 200; any other status, including other 2xx
     * codes such as 201, yields false. Each entry of dataMap becomes one JSON string property,
     * e.g. a map with type=fire is sent as {"type":"fire"}.
     */
    public boolean sendAlarmToTeam(Map<String, String> dataMap) throws IOException {
        boolean result = false;
        URL alarmUrl = getAlarmApiUrl();
        if (alarmUrl == null) {
            Ln.e("No alarm api url available, ignoring request to send an alarm");
        } else {
            HttpURLConnection conn = (HttpURLConnection) alarmUrl.openConnection();
            conn.setRequestProperty(HEADER_TOKEN, authenticationContext.getSelectedToken());
            conn.setRequestProperty("Content-Type", JSON_CONTENT_TYPE);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            // Output must be enabled before getOutputStream, which sends the request line and the
            // headers set above, so none of them can change afterwards.
            conn.setDoOutput(true);

            ObjectMapper mapper = new ObjectMapper();
            mapper.writeValue(conn.getOutputStream(), dataMap);

            // getResponseCode blocks until the server answers and completes the exchange started
            // by writing the body.
            final int statusCode = conn.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                Ln.i("Successfully sent alarm: %s", dataMap.toString());
                result = true;
            } else {
                Ln.e("Got HTTP status code %d when attempting to fetch mailbox", statusCode);
            }
        }
        return result;
    }

}
