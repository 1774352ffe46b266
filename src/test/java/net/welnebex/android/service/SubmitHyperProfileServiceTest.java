/*
 * Checks that SubmitHyperProfileService posts the net counter's byte totals for the signed-in
 * member. Readings are added to the NetCounterModel, the service is run once with the net-metering
 * submit enum, and the first usage record StubServer stored is compared field by field.
 */
package net.welnebex.android.service;

import static net.welnebex.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import backend.StubServer;
import net.welnebex.android.WelneBex;
import net.welnebex.android.netcounter.model.Device;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.ui.ScreensTest;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The usage submission against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SubmitHyperProfileServiceTest {
    @Before
    public void server() {
        StubServer.start();
    }

    @Test
    public void netUsageSubmissionPostsTheCountedBytes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Signing in gives the submission a member; 1001 asserted below is that member's
        // panelMemberID.
        ScreensTest.signIn();
        NetCounterModel model = ((WelneBex) app).netcounterApp.getAdapter(NetCounterModel.class);
        Device device = Device.getDevice();
        // addReading takes transmitted then received bytes, so cell 3000/4000 reach the server as
        // Cellular_Tx/Cellular_Rx and WiFi 5000/6000 as Wifi_Tx/Wifi_Rx.
        model.addReading(model.getInterface(device.getCell()), 3000, 4000);
        model.addReading(model.getInterface(device.getWiFi()), 5000, 6000);

        Intent intent = new Intent(app, SubmitHyperProfileService.class)
                .putExtra("SubmitHyperProfileService_EXTRA_SUBMIT_ENUM", SubmitHyperProfileService.getSubmitNetMeteringEnum());
        Robolectric.buildIntentService(SubmitHyperProfileService.class, intent).create().startCommand(0, 1);
        // The service records when it last submitted; waiting for a positive value lets the post
        // finish before the server state is read.
        waitUntil(() -> SubmitHyperProfileService.lastSubmittedOn(app) > 0);

        JSONObject usage = StubServer.state().getJSONArray("usage").getJSONObject(0);
        assertEquals(1001, usage.getLong("panelMemberID"));
        assertEquals(3000, usage.getLong("Cellular_Tx"));
        assertEquals(4000, usage.getLong("Cellular_Rx"));
        assertEquals(5000, usage.getLong("Wifi_Tx"));
        assertEquals(6000, usage.getLong("Wifi_Rx"));
    }
}
