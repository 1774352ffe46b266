package net.welnebex.android.ui;

import static net.welnebex.android.TestSupport.waitUntil;
import static net.welnebex.android.ui.StartTest.click;
import static net.welnebex.android.ui.StartTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import backend.StubServer;
import com.google.android.c2dm.C2DMessaging;
import java.io.File;
import java.io.FileWriter;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.UserLanguage;
import net.welnebex.android.service.C2DMReceiver;
import net.welnebex.android.service.SubmitResponseInQue;
import net.welnebex.android.ui.embee_pay.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Home, its tabs and first-run prompts, log-out and the options menu, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        StubServer.start();
    }

    private static Home janeAtHome() {
        Home home = StartTest.logIn(Robolectric.buildActivity(Login.class).setup().get(), "jane.doe@mail.example", "welcome1");
        waitUntil(() -> tabs(home).getTabCount() > 0);
        return home;
    }

    private static TabWidget tabs(Home home) {
        return ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget();
    }

    private static Activity openTab(Home home, int index) {
        tabs(home).getChildTabViewAt(index).performClick();
        return home.getLocalActivityManager().getCurrentActivity();
    }

    private static void pressAction(Activity screen, int index) {
        ((ViewGroup) screen.findViewById(R.id.actionbar_actions)).getChildAt(index).findViewById(R.id.actionbar_item).performClick();
    }

    @Test
    public void homeShowsTheLicensedTabsAndItsStripScrolls() throws Exception {
        Home home = janeAtHome();
        String[] titles = {"Surveys", "Profile", "Community", "Rewards"};
        Class<?>[] screens = {Surveys.class, Profiles.class, Panels.class, Rewards.class};
        assertEquals(titles.length, tabs(home).getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tabs(home).getChildTabViewAt(i).findViewById(R.id.tabsText)).getText().toString());
            assertEquals(screens[i], openTab(home, i).getClass());
        }

        HorizontalScrollView strip = (HorizontalScrollView) home.findViewById(R.id.tabScrollView);
        View left = home.findViewById(R.id.hScrollLeftArrow);
        home.findViewById(R.id.hScrollRightArrow).performClick();
        assertTrue(strip.getScrollX() > 0);
        assertEquals(View.VISIBLE, left.getVisibility());
        left.performClick();
        assertEquals(0, strip.getScrollX());
    }

    /** Picks the last language in the list and presses Done; returns it once the choice is saved. */
    private static UserLanguage chooseLastLanguage(SelectLanguage language) {
        ListView list = (ListView) language.findViewById(R.id.languageListView);
        int last = list.getCount() - 1;
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        pressAction(language, 0);
        waitUntil(language::isFinishing);
        return (UserLanguage) list.getItemAtPosition(last);
    }

    @Test
    public void firstRunAsksForTheLanguageThenAProfileUpdateOnce() throws Exception {
        Home home = janeAtHome();
        SelectLanguage language = next(SelectLanguage.class);
        language.onBackPressed();
        assertEquals(language.getString(R.string.msg_choose_def_lang), ShadowToast.getTextOfLatestToast());
        assertFalse(language.isFinishing());
        int chosen = chooseLastLanguage(language).getLanguageId();
        assertEquals(chosen, StubServer.member("jane.doe@mail.example").getInt("defaultLanguage"));
        assertEquals(chosen, WelneBex.UM.getCurrentUser().getDefaultLanguage().getLanguageId());
        shadowOf(home).receiveResult(language.getIntent(), shadowOf(language).getResultCode(), null);

        RequestProfileUpdate request = next(RequestProfileUpdate.class);
        click(request, R.id.btnUpdProfileNow);
        waitUntil(request::isFinishing);
        next(EditProfile.class);

        home.finish();
        Home again = Robolectric.buildActivity(Home.class).setup().get();
        waitUntil(() -> tabs(again).getTabCount() > 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void homeSendsQueuedResponsesAndRegistersForPush() throws Exception {
        waitUntil(() -> !SubmitResponseInQue.isStarted());
        File queued = SDCardUtils.getFile(app, "SUBMIT_JSON_DIR", "surveyanalytics.welnebex.submit_11");
        queued.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(queued)) {
            w.write("{\"panelMemberID\":1001,\"surveyID\":11,\"responses\":[]}");
        }
        janeAtHome();
        waitUntil(() -> !queued.exists());
        assertEquals(1, StubServer.calls("submit").length());

        Intent registration = shadowOf(app).getNextStartedService();
        Robolectric.buildService(C2DMReceiver.class, registration).create().startCommand(0, 1);
        String id = registration.getStringExtra("registration_id");
        waitUntil(() -> StubServer.state().optJSONArray("pushIds").toString().contains(id));
    }

    @Test
    public void aResultForAScreenStartedFromATabReachesThatTab() throws Exception {
        Home home = janeAtHome();
        next(SelectLanguage.class); // the first-run prompt, left open
        ListView rows = (ListView) openTab(home, 1).findViewById(R.id.lstAccount);
        rows.performItemClick(rows.getAdapter().getView(3, null, rows), 3, 3);
        SelectLanguage language = next(SelectLanguage.class);
        UserLanguage chosen = chooseLastLanguage(language);
        // as Android hands back a result for an activity that a tab (embedded id = its tag) started
        shadowOf(home).internalCallDispatchActivityResult("Profile", Profiles.SELECT_LANGUAGE_REQUEST,
                shadowOf(language).getResultCode(), null);
        assertEquals(chosen.getLanguage(), ((Profile) rows.getAdapter().getItem(3)).getValue());
    }

    @Test
    public void logOutForgetsTheMemberAndReturnsToLogin() throws Exception {
        Home home = janeAtHome();
        shadowOf(home).getNextStartedActivity(); // the first-run language prompt
        ListView rows = (ListView) openTab(home, 1).findViewById(R.id.lstAccount);
        int logout = rows.getCount() - 1;
        rows.performItemClick(rows.getAdapter().getView(logout, null, rows), logout, logout);
        assertFalse(WelneBex.UM.isLoggedIn());
        assertTrue(home.isFinishing());
        next(Login.class);
    }

    @Test
    public void optionsMenuTogglesPushAndLocationAlerts() throws Exception {
        Login screen = Robolectric.buildActivity(Login.class).setup().get();
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        assertEquals("Register for push", menu.getItem(0).getTitle().toString());
        assertEquals("Disable location alert", menu.getItem(1).getTitle().toString());

        screen.onOptionsItemSelected(menu.getItem(0));
        Robolectric.buildService(C2DMReceiver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitUntil(() -> !C2DMessaging.getRegistrationId(app).isEmpty());
        screen.onPrepareOptionsMenu(menu);
        assertEquals("Unregister push", menu.getItem(0).getTitle().toString());
        screen.onOptionsItemSelected(menu.getItem(0));
        assertTrue(C2DMessaging.isPushUnregistered(app));
        screen.onPrepareOptionsMenu(menu);
        assertEquals("Register for push", menu.getItem(0).getTitle().toString());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        screen.onOptionsItemSelected(menu.getItem(1));
        assertFalse(app.getSharedPreferences("GLOBAL_PREFERENCES_SETTINGS", 0).getBoolean("ENABLE_LOCATION_ALERT_PREF_KEY", true));
        assertEquals("Enable location alert", menu.getItem(1).getTitle().toString());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        screen.onOptionsItemSelected(menu.getItem(1));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals("Disable location alert", menu.getItem(1).getTitle().toString());
    }
}
