/*
 * Registers and then unregisters a push id through DeviceRegistrar, checking both the app's stored
 * state and StubServer's pushIds. Each step finishes asynchronously, so the test waits on the main
 * looper for the flag or preference to change before asserting.
 */
package net.welnebex.android;

import static net.welnebex.android.TestSupport.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.StubServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push id registration through AppEngineClient against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrarTest {
    @Before
    public void server() {
        StubServer.start();
    }

    /**
     * A substring match on the array's JSON text, so the id counts as kept if it appears anywhere
     * in it.
     */
    private static boolean serverKeeps(String id) throws Exception {
        return StubServer.state().getJSONArray("pushIds").toString().contains(id);
    }

    @Test
    public void registerThenUnregisterReachesTheServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DeviceRegistrar.registerWithServer(app, "reg-0815");
        waitUntil(() -> DeviceRegistrar.isPushTokenSentToServer(app));
        assertTrue(serverKeeps("reg-0815"));

        DeviceRegistrar.unregisterWithServer(app, "reg-0815");
        // Unregistering counts as done once the stored deviceRegistrationID has been removed.
        waitUntil(() -> app.getSharedPreferences(DeviceRegistrar.PERSISTENT_STORAGE, 0)
                .getString("deviceRegistrationID", null) == null);
        assertFalse(serverKeeps("reg-0815"));
    }
}
