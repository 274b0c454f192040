/*
 * Parses a config stream into a Jackson tree and wraps it in a NotfallConfig. Each parser reuses
 * one ObjectMapper, and read or parse errors propagate to the caller.
 */
package ch.calrerix.notfall.android.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;

public class JsonConfigParser {

    private final ObjectMapper mapper;

    public JsonConfigParser() {
        mapper = new ObjectMapper();
    }

    public NotfallConfig parse(InputStream in) throws Exception {
        JsonNode rootNode = mapper.readTree(in);
        return new NotfallConfig(rootNode);
    }

}
