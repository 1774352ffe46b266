/*
 * Tests location surveys against StubServer. A shadow LocationManager records the proximity alerts
 * the app adds and removes. Before each test, server starts the server, clears the recorded
 * alerts, drops the cached places and signs in. fetchOnAlarm fires the first scheduled alarm, runs
 * the started GetLocationAlertService and waits for two alerts. The tests then deliver an alert's
 * PendingIntent themselves with the entering extra and run LocationAlertReciverService by hand,
 * since Robolectric only records started services. Further tests cover log-out, the options menu
 * switch across a restart, disabling another alert type and StartUDLocationSurveyTask.
 */
package net.welnebex.android.service;

import static net.welnebex.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.Menu;

import backend.StubServer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.ui.LocationAlertUi;
import net.welnebex.android.ui.ScreensTest;
import net.welnebex.android.ui.Surveys;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/** Location surveys: the fetch alarm, the proximity alerts it registers, entering a place, the switch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationAlertTest.Proximity.class)
public class LocationAlertTest {
    /** The system's proximity alerts as the app registers and removes them: {lat, lon, radius m, intent}. */
    @Implements(LocationManager.class)
    public static class Proximity extends ShadowLocationManager {
        /**
         * Static, so it outlives shadow instances; server clears it before each test.
         */
        static final List<Object[]> alerts = new ArrayList<>();

        @Implementation
        protected void addProximityAlert(double lat, double lon, float radius, long expiration, PendingIntent pi) {
            // Removing the entry with an equal intent first means registering it again replaces
            // the old alert instead of adding a second one.
            removeProximityAlert(pi);
            alerts.add(new Object[] {lat, lon, radius, pi});
        }

        @Implementation
        protected void removeProximityAlert(PendingIntent pi) {
            // Matches by PendingIntent equality, the same rule the system uses to find an alert to
            // remove.
            alerts.removeIf(a -> a[3].equals(pi));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void server() {
        StubServer.start();
        Proximity.alerts.clear();
        restart();
        ScreensTest.signIn();
    }

    /** A new process: the places are read back from the preferences. */
    private static void restart() {
        // Clearing the static cache makes LocationAlert read the places back from the preferences,
        // as a new process would.
        ReflectionHelpers.setStaticField(LocationAlert.class, "savedLocationsAlerts", null);
    }

    /** The 15-minute alarm fires and GetLocationAlertService registers the member's places. */
    private void fetchOnAlarm() {
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        Robolectric.buildIntentService(GetLocationAlertService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Two places is the count StubServer returns for the signed-in member.
        waitUntil(() -> Proximity.alerts.size() == 2);
    }

    @Test
    public void enteringAFetchedPlaceStartsItsSurveyAndNotifies() throws Exception {
        LocationAlert.setAlramForFetchingLocationAlert(app, true);
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms.getScheduledAlarms().get(0).interval);
        fetchOnAlarm();
        Object[] mall = Proximity.alerts.get(0); // Harbor Mall, 500 ft
        assertEquals(37.808, (double) mall[0], 1e-9);
        assertEquals(-122.4177, (double) mall[1], 1e-9);
        // 500 ft times 0.3048 m/ft gives 152.4 m.
        assertEquals(152.4f, (float) mall[2], 0.01f);

        // the system delivers the alert's intent with the entering flag
        ((PendingIntent) mall[3]).send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        Robolectric.buildIntentService(LocationAlertReciverService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notification id 41 matches the placeID 41 checked below.
        waitUntil(() -> shadowOf(nm).getNotification(41) != null);
        JSONObject start = StubServer.calls("startUserDefinedLocationSurvey").getJSONObject(0);
        assertEquals(41, start.getInt("placeID"));
        assertEquals(4101, start.getInt("locationSurveyID"));
        // A substring match on the JSON text of the member's locationSurveys.
        assertTrue(StubServer.member("jane.doe@mail.example").getJSONArray("locationSurveys").toString().contains("15"));
        // The shadow of the notification's PendingIntent gives back the Intent it wraps, so its
        // target and extras can be checked.
        Intent opens = shadowOf(shadowOf(nm).getNotification(41).contentIntent).getSavedIntent();
        assertEquals(Surveys.class.getName(), opens.getComponent().getClassName());
        assertEquals(15, opens.getLongExtra(Surveys.EXTRA_SURVEY_ID, 0));
        assertTrue(opens.getBooleanExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, false));
    }

    @Test
    public void enteringAPlaceAfterLogOutStartsNothing() throws Exception {
        LocationAlert.setAlramForFetchingLocationAlert(app, true);
        fetchOnAlarm();
        WelneBex.UM.logout();
        ((PendingIntent) Proximity.alerts.get(0)[3]).send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        // Calling onHandleIntent directly runs the handling on the test thread, so the assertions
        // below need no wait.
        Robolectric.buildIntentService(LocationAlertReciverService.class).create().get()
                .onHandleIntent(shadowOf(app).getNextStartedService());
        assertEquals(0, StubServer.calls("startUserDefinedLocationSurvey").length());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    /** Selects the location alert item of a screen's options menu. */
    private static void toggleAlerts(LocationAlertUi screen) {
        // The menu must be filled by the screen itself so that item 1 is the one its code puts
        // there.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.getItem(1));
    }

    @Test
    public void theMenuSwitchRemovesTheAlertsAlsoThoseKeptBeforeARestart() {
        LocationAlertUi screen = Robolectric.buildActivity(LocationAlertUi.class).setup().get();
        LocationAlert.setAlramForFetchingLocationAlert(app, true);
        fetchOnAlarm();
        // Switching off removes every proximity alert and cancels the fetch alarm.
        toggleAlerts(screen); // off
        assertTrue(Proximity.alerts.isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Switching on schedules the alarm again. After the restart only the preferences know the
        // places, and switching off must still remove them.
        toggleAlerts(screen); // on again: the alarm fetches the places anew
        fetchOnAlarm();
        restart();
        toggleAlerts(screen);
        assertTrue(Proximity.alerts.isEmpty());
    }

    @Test
    public void disablingTheOtherTypesAlertsKeepsTheSurveyPlaces() {
        LocationAlert.setAlramForFetchingLocationAlert(app, true);
        fetchOnAlarm();
        LocationAlert.enableLocationAlert(app, false, LocationAlert.ACC_LOCATION_ALERT);
        // Disabling ACC_LOCATION_ALERT leaves both survey place alerts registered.
        assertEquals(2, Proximity.alerts.size());
    }

    @Test
    public void startUDLocationSurveyTaskStartsTheSurveyForACaller() throws Exception {
        AtomicBoolean ok = new AtomicBoolean();
        // The listener sets ok only when no error is reported. The arguments are placeID 42 and
        // survey 4102.
        new StartUDLocationSurveyTask(app, (sender, result, error) -> ok.set(!error)).execute(42, 4102);
        waitUntil(ok::get);
        JSONObject start = StubServer.calls("startUserDefinedLocationSurvey").getJSONObject(0);
        assertEquals(42, start.getInt("placeID"));
        // 1001 is the panelMemberID of the member ScreensTest.signIn logged in.
        assertEquals(1001, start.getInt("panelMemberID"));
    }
}
