/*
 * Turns a JSON object that maps each filename to an array of representation nodes into a read-only
 * map from name to a list of ResourceRepresentation, built once in the constructor. Callers list
 * the names with getResourceNames and fetch each list by name, as SyncVerifier does when it checks
 * a sync.
 */
package ch.calrerix.notfall.android.config;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Corresponds to an element in a {@link NotfallConfig}.
 */
public class Resources {

    private Map<String,List<ResourceRepresentation>> resources;

    public Resources(JsonNode resources) {
        // LinkedHashMap keeps the JSON field order, so getResourceNames iterates in document
        // order.
        Map<String,List<ResourceRepresentation>> tempResources =
                new LinkedHashMap<>(256);

        Iterator<Map.Entry<String, JsonNode>> fields = resources.fields();
        // a resource element is a key (filename) -> value (resource representation) pair.
        // We remap this first to our own datastructure
        while(fields.hasNext()) {
            Map.Entry<String,JsonNode> fileItem = fields.next();
            String filename = fileItem.getKey();

            List<ResourceRepresentation> resourceRepresentations = new ArrayList<>(8);
            // Each element of the value becomes one representation, in array order; an empty array
            // gives an empty list.
            for(JsonNode jsonResourceRepresentation : fileItem.getValue()) {
                ResourceRepresentation resourceRepresentation =
                        new ResourceRepresentation(jsonResourceRepresentation);
                resourceRepresentations.add(resourceRepresentation);
            }

            tempResources.put(filename, resourceRepresentations);
        }

        // The map is wrapped read-only, so the returned key set cannot be changed either.
        this.resources = Collections.unmodifiableMap(tempResources);
    }


    /**
     * Returns all known resource names.
     */
    public Set<String> getResourceNames() {
        return resources.keySet();
    }


    public List<ResourceRepresentation> getResourceRepresentations(String resourceName) {
        // Returns null for a name that is not in the map, so callers should pass names taken from
        // getResourceNames.
        return resources.get(resourceName);
    }


    @Override
    public String toString() {
        return "Resources{" +
                "resources=" + resources +
                '}';
    }
}
