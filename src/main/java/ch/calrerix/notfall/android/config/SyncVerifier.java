package ch.calrerix.notfall.android.config;

import roboguice.util.Ln;

/**
 * Checks the consistency of a synchronization, by comparing {@link NotfallConfig} with
 * the resource representations that the {@link FileResourceManager} has locally available.
 */
public class SyncVerifier {

    private final String token;
    private final NotfallConfig config;
    private final FileResourceManager fileResourceManager;

    /**
     * The token is not checked here; it is passed as given to every hasResourceRepresentation
     * call.
     */
    public SyncVerifier(String token,
                        NotfallConfig config,
                        FileResourceManager fileResourceManager) {
        if(config == null || fileResourceManager == null) {
            throw new IllegalArgumentException("Config and resource manager must be non-null");
        }
        this.token = token;
        this.config = config;
        this.fileResourceManager = fileResourceManager;
    }

    /**
     *
     * @return true if all resources defined by {@link NotfallConfig} were synchronized.
     */
    public boolean verify() {
        // The loop does not stop at the first miss, so every missing representation is logged.
        // With no resources at all, the result stays true.
        boolean verified = true;
        for(String resourceName : this.config.getResources().getResourceNames()) {
            // Names come from the key set, so the lookup never yields null here.
            for(ResourceRepresentation repr : this.config
                    .getResources().getResourceRepresentations(resourceName)) {
                if(!fileResourceManager.hasResourceRepresentation(token, repr)) {
                    Ln.w("Resource representation not present: " + repr + " (sync incomplete)");
                    verified = false;
                }
            }
        }
        Ln.i("Sync verification result: " + (verified ? "OK" : "FAIL"));
        return verified;
    }

}
