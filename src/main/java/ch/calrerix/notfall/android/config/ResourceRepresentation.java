package ch.calrerix.notfall.android.config;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * One downloadable file of a resource, read from an element of a {@link Resources} entry, e.g.
 * {"Url": "http://host/res/logo@2x.png", "Path": "img/logo@2x.png", "Hash": "...", "Scale": 2}.
 */
public class ResourceRepresentation {

    private final String url;
    private final String path;
    private final String hash;
    private final Float scale;

    public ResourceRepresentation(JsonNode node) {
        url = node.path("Url").textValue();
        path = node.path("Path").textValue();
        hash = node.path("Hash").textValue();
        scale = node.hasNonNull("Scale") ? node.get("Scale").floatValue() : null;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Relative to the resources folder of a token, and to assets/default for the built-in copy.
     */
    public String getPath() {
        return path;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Display scale the image was made for, or null when the element gives none.
     */
    public Float getScale() {
        return scale;
    }

    @Override
    public String toString() {
        return "ResourceRepresentation{" +
                "url='" + url + '\'' +
                ", path='" + path + '\'' +
                ", hash='" + hash + '\'' +
                ", scale=" + scale +
                '}';
    }
}
