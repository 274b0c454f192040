package ch.calrerix.notfall.android.config;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Information associated with an organizational unit.
 */
public class Information {

    private String username;

    /**
     * A blank or whitespace-only "Benutzername" becomes null, so callers only need to check for
     * null.
     */
    public Information(JsonNode informationNode) {
        if (informationNode.hasNonNull("Benutzername")) {
            username = informationNode.get("Benutzername").textValue();
            if (username.trim().isEmpty()) {
                // Ensure that we do not try to display blank in app...
                username = null;
            }
        }
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String toString() {
        return "Information{" +
                "username='" + username + '\'' +
                '}';
    }
}
