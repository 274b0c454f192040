package ch.calrerix.notfall.android;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import backend.BackendServer;

/** Runs the backend stand-in on localhost:8787 around each test; the registration prompt counts as asked. */
public abstract class BackendTestCase {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = AppHarness.startBackend();
        // The flag is static, so it is set again before every test. Tests that want the
        // registration prompt set it back to false themselves.
        MainActivity.didAskForRegister = true;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Restarts the backend from a copy of stubs/backend whose configs/{config} the edit changed. */
    protected void restartBackendWithEditedConfig(String config, Consumer<ObjectNode> edit) throws Exception {
        // The old server is stopped first so the new one can bind the same port.
        backend.stop();
        File folder = temporaryFolder.newFolder("backend");
        FileUtils.copyDirectory(new File("stubs/backend"), folder);
        File file = new File(folder, "configs/" + config);
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = (ObjectNode) mapper.readTree(file);
        // Only the Config object under the root is passed to the edit. The whole tree, edited in
        // place, is then written back over the copied file.
        edit.accept((ObjectNode) root.get("Config"));
        mapper.writeValue(file, root);
        backend = AppHarness.startBackend(AppHarness.BACKEND_PORT, folder);
    }
}
