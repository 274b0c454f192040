package ch.calrerix.notfall.android;

import org.junit.After;
import org.junit.Before;

import backend.BackendServer;

/** Runs the backend stand-in on localhost:8787 around each test; the registration prompt counts as asked. */
public abstract class BackendTestCase {

    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = AppHarness.startBackend();
        MainActivity.didAskForRegister = true;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
