/*
 * Sends a device registration to a fixed APHIS endpoint as a JSON body in an HTTP PUT. Each call
 * opens a new connection that bypasses any proxy and disables caching. Only a 200 response counts
 * as success. Any other status, and any IOException from connecting or writing, surfaces as
 * AphisClientException.
 */
package com.alvenor.aphis;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.apache.commons.io.IOUtils;

import roboguice.util.Ln;

/**
 * AphisClient-class for APHIS registration.
 */
public class AphisClient {

    private final String endpoint;
    private final String appId;

    private ObjectMapper jsonMapper;

    public AphisClient(String endpoint, String appId) {
        this.endpoint = endpoint;
        this.appId = appId;
        this.jsonMapper = new ObjectMapper();
        this.jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Proxy.NO_PROXY makes this connection ignore system proxy settings.
     */
    private HttpURLConnection getConnection() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection(Proxy.NO_PROXY);
        conn.setUseCaches(false);
        return conn;
    }

    /**
     * The caller must set the request method first. Getting the output stream commits the headers
     * and sends the request, so Content-Type must be set before the write.
     */
    private void setJSONRequestBody(HttpURLConnection conn, Object jsonObject) throws IOException {
        String jsonString = jsonMapper.writeValueAsString(jsonObject);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        IOUtils.write(jsonString, conn.getOutputStream(), "utf-8");
    }

    public void registerDevice(DeviceInfo deviceInfo) throws AphisClientException {
        try {
            HttpURLConnection conn = getConnection();
            conn.setRequestMethod("PUT");
            setJSONRequestBody(conn, deviceInfo);

            int sc = conn.getResponseCode();
            // Other 2xx codes such as 201 or 204 are also treated as failures.
            if (sc != HttpURLConnection.HTTP_OK) {
                throw new AphisClientException("Received bad APHIS status code: " + sc);
            } else {
                Ln.i("Successfully updated device registration in APHIS");
            }
        } catch (IOException ex) {
            throw new AphisClientException("Device registration failed", ex);
        }
    }

}
