/*
 * Drives push registration and pushed-survey delivery end to end under Robolectric. Each test acts
 * on a screen, takes the service intent the app started, and hands it to C2DMReceiver through
 * pushServiceDelivers. It then polls with waitUntil until the screen, the notification manager or
 * StubServer shows the result. serverKeeps reads the server's pushIds state to check that a
 * registration was stored or removed.
 */
package net.welnebex.android.service;

import static net.welnebex.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import backend.StubServer;
import com.google.android.c2dm.C2DMessaging;
import net.welnebex.android.ui.GoogleAccountSetup;
import net.welnebex.android.ui.LocationAlertUi;
import net.welnebex.android.ui.Surveys;
import net.welnebex.android.ui.embee_pay.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push: registering through the C2DM stand-in, unregistering, and pushed surveys. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The application Robolectric creates; its account manager, started-service queue,
     * notification manager and C2DM registration state are all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void server() {
        StubServer.start();
    }

    /** Runs C2DMReceiver on the intent the push service (stand-in) started it with. */
    private void pushServiceDelivers(Intent intent) {
        // Each delivery builds a new service instance and runs one start with id 1. Its work may
        // finish later, which is why every caller follows it with waitUntil.
        Robolectric.buildService(C2DMReceiver.class, intent).create().startCommand(0, 1);
    }

    /**
     * Compares by substring of the JSON text of the pushIds array, not by element. getJSONArray
     * throws if the state holds no pushIds array.
     */
    private static boolean serverKeeps(String id) throws Exception {
        return StubServer.state().getJSONArray("pushIds").toString().contains(id);
    }

    @Test
    public void theChosenAccountRegistersAndDisconnectsAgain() throws Exception {
        // A Google-type account gives the setup screen one to choose; pressing next then starts
        // the registration service for it.
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane@gmail.example", "com.google"));
        GoogleAccountSetup setup = Robolectric.buildActivity(GoogleAccountSetup.class).setup().get();
        setup.findViewById(R.id.next).performClick();
        // The connected text appears only after the receiver has handled the registration answer,
        // so the wait follows the delivery.
        pushServiceDelivers(shadowOf(app).getNextStartedService());
        waitUntil(() -> setup.findViewById(R.id.connected_with_account_text) != null);
        String id = C2DMessaging.getRegistrationId(app);
        assertTrue(serverKeeps(id));

        setup.findViewById(R.id.back).performClick(); // disconnect
        // Disconnecting also goes through the receiver: the back button starts a service, and only
        // its delivery removes the id from the server and marks push unregistered.
        pushServiceDelivers(shadowOf(app).getNextStartedService());
        waitUntil(() -> setup.findViewById(R.id.select_account) != null);
        assertFalse(serverKeeps(id));
        assertTrue(C2DMessaging.isPushUnregistered(app));
    }

    /**
     * Builds a RECEIVE intent whose aps extra is JSON: su carries the survey id and
     * alert.action-loc-key the title shown to the member. The title is inserted unescaped, so it
     * must not contain quotes; push(13, "New survey") yields {"su": 13, "alert":
     * {"action-loc-key": "New survey", ...}}.
     */
    private static Intent push(int surveyId, String title) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("aps", "{\"su\": " + surveyId
                + ", \"alert\": {\"action-loc-key\": \"" + title + "\", \"body\": \"Tell us more\"}}");
    }

    @Test
    public void aPushedSurveyIsOfferedByTheOpenScreenElseByANotification() {
        // While LocationAlertUi is resumed, a pushed survey is offered as a dialog on that screen
        // rather than as a notification.
        ActivityController<LocationAlertUi> open = Robolectric.buildActivity(LocationAlertUi.class).setup();
        pushServiceDelivers(push(13, "New survey"));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New survey", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's start of Surveys is only recorded after the main looper runs its
        // pending work.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opens = shadowOf(open.get()).getNextStartedActivity();
        assertEquals(Surveys.class.getName(), opens.getComponent().getClassName());
        // The survey id travels as a long extra, so 13 from the JSON is read back as 13L.
        assertEquals(13, opens.getLongExtra(Surveys.EXTRA_SURVEY_ID, 0));

        // Once the screen is paused, pushes become notifications; each push adds its own, so the
        // count goes 1 then 2 rather than the second replacing the first.
        open.pause();
        pushServiceDelivers(push(14, "Another survey"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitUntil(() -> shadowOf(nm).size() == 1);
        pushServiceDelivers(push(15, "A third survey"));
        waitUntil(() -> shadowOf(nm).size() == 2);
        // each waiting notification opens its own survey
        for (Notification note : shadowOf(nm).getAllNotifications()) {
            // Notification order is not relied on: the title picks the expected id, "Another
            // survey" giving 14 and any other title 15.
            opens = shadowOf(note.contentIntent).getSavedIntent();
            assertEquals("Another survey".equals(shadowOf(note).getContentTitle().toString()) ? 14 : 15,
                    opens.getLongExtra(Surveys.EXTRA_SURVEY_ID, 0));
            // The location-alert flag defaults to false when read, so a notification intent
            // missing it fails the check.
            assertTrue(opens.getBooleanExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, false));
        }
    }
}
