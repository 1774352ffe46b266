/*
 * Checks what the boot broadcast, the usage alarm and connectivity broadcasts set going, with the
 * app talking to StubServer. savedConsentingMember stores a signed-in member who allows both kinds
 * of metering. It also clears the user manager's loadedFor so the member is loaded from storage
 * again, as in a new process. Robolectric only records the services the app starts, so the tests
 * build and run each of them: OnBootReceive after boot, then C2DMReceiver with the registration
 * intent it started. Alarms are fired through ShadowAlarmManager, and the main looper is idled so
 * broadcasts and alarm intents are delivered.
 */
package net.welnebex.android;

import static net.welnebex.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import backend.StubServer;
import com.google.android.c2dm.C2DMessaging;
import java.io.File;
import java.io.FileWriter;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.netcounter.service.NetCounterService;
import net.welnebex.android.service.C2DMReceiver;
import net.welnebex.android.service.OnBootReceive;
import net.welnebex.android.service.SubmitResponseInQue;
import net.welnebex.android.ui.ScreensTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/** What boot and a returning connection start: alarms, push registration, queued submissions. */
@RunWith(RobolectricTestRunner.class)
public class BootAndReconnectTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void server() {
        StubServer.start();
    }

    /** A member who consents to metering, as a new process (after boot, on an alarm) loads her. */
    private static void savedConsentingMember() {
        User jane = ScreensTest.signIn();
        jane.setAllowAppMetering(true);
        jane.setAllowNetMetering(true);
        WelneBex.UM.saveNewUser(jane);
        // Setting loadedFor to null forces the next reader to load the saved member instead of
        // reusing the one held in memory.
        ReflectionHelpers.setField(WelneBex.UM, "loadedFor", null);
    }

    @Test
    public void afterBootTheSavedMembersJobsAreRestored() throws Exception {
        savedConsentingMember();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Right after boot there are exactly two alarms: counting in two minutes and hourly usage.
        assertEquals(2, alarms.getScheduledAlarms().size()); // counting in 2 minutes, usage hourly

        Robolectric.buildIntentService(OnBootReceive.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Intent[] registration = new Intent[1];
        // A one-element array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        waitUntil(() -> (registration[0] = shadowOf(app).getNextStartedService()) != null);
        Robolectric.buildService(C2DMReceiver.class, registration[0]).create().startCommand(0, 1);
        // Registration reaches StubServer asynchronously, so the test waits for the sent flag
        // before checking pushIds.
        waitUntil(() -> DeviceRegistrar.isPushTokenSentToServer(app));
        assertTrue(StubServer.state().getJSONArray("pushIds").toString().contains(C2DMessaging.getRegistrationId(app)));

        // the panel's licence (the replacement refuses it) holds neither metering nor live location
        // surveys: data collection cancels the usage alarm and no location alarm is set
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The one alarm left is the counting alarm. Firing it and idling the looper must start
        // NetCounterService.
        ScheduledAlarm counting = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, counting.type);
        alarms.fireAlarm(counting);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetCounterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theUsageAlarmStopsItselfWhileTheLicenceLacksBandwidthMetering() {
        savedConsentingMember();
        // Schedules only the usage alarm, so get(0) is that alarm and its interval must be one
        // hour.
        NetCounterModel.setNetUsageAlram(app);
        ScheduledAlarm usage = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_HOUR, usage.interval);
        alarms.fireAlarm(usage);
        shadowOf(Looper.getMainLooper()).idle();
        // Firing it starts no service and leaves no scheduled alarm, so the alarm cancelled
        // itself.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aReturningConnectionSendsTheQueuedSubmissions() throws Exception {
        ScreensTest.signIn();
        // Waits until any submission run started by signing in has ended, so isStarted below
        // reflects only the broadcasts of this test.
        waitUntil(() -> !SubmitResponseInQue.isStarted());
        // A file named like a queued submission for survey 11, in the directory the sender reads.
        File queued = SDCardUtils.getFile(app, "SUBMIT_JSON_DIR", "surveyanalytics.welnebex.submit_11");
        try (FileWriter w = new FileWriter(queued)) {
            w.write("{\"panelMemberID\":1001,\"surveyID\":11,\"responses\":[]}");
        }
        // A broadcast carrying EXTRA_NO_CONNECTIVITY set to true must not start the sender.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SubmitResponseInQue.isStarted());

        // Without the extra, the broadcast means connected. The sender deletes the file once it is
        // sent, and StubServer records a submit call with surveyID 11.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> !queued.exists());
        assertEquals(11, StubServer.calls("submit").getJSONObject(0).getInt("surveyID"));
    }
}
