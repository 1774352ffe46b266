/*
 * Tests Home and what it starts against StubServer. janeAtHome logs in through Login and waits for
 * Home's tabs, and openTab builds the screen a tab's intent names. deliverPushRegistration hands
 * the C2DM registration answer to C2DMReceiver. First-run prompts are followed with StartTest.next
 * and results fed back with receiveResult, and pending AsyncTasks are drained after every test so
 * none outlives it.
 */
package net.welnebex.android.ui;

import static net.welnebex.android.TestSupport.drainTasks;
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import backend.StubServer;
import com.google.android.c2dm.C2DMessaging;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.model.UserLanguage;
import net.welnebex.android.service.C2DMReceiver;
import net.welnebex.android.service.SubmitResponseInQue;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.android.ui.widgets.HScrollWithArrow;
import org.junit.After;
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
    /**
     * The application Robolectric creates; its started-service and started-activity queues,
     * preferences and alarm manager are read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        StubServer.start();
    }

    @After
    public void finishTasks() {
        drainTasks();
    }

    private static Home janeAtHome() {
        // Login moves on to Home, but tabs are added only once the licence arrives, hence the wait
        // for the Surveys tab.
        Home home = StartTest.logIn(Robolectric.buildActivity(Login.class).setup().get(), "jane.doe@mail.example", "welcome1");
        waitUntil(() -> tab(home, "Surveys") != null);
        return home;
    }

    private static TabHost.TabSpec tab(Home home, String title) {
        // getSpecByTag gives null for a tab that was never added, which the licence tests use to
        // assert a tab is absent.
        return shadowOf((TabHost) home.findViewById(android.R.id.tabhost)).getSpecByTag(title);
    }

    /** The screen a tab shows, started from the intent Home gave the tab (Robolectric's TabHost only records tabs). */
    private static Activity openTab(Home home, String title) throws Exception {
        Intent intent = shadowOf(tab(home, title)).getContentAsIntent();
        // The class is loaded by name and checked to be an Activity; a tab naming any other class
        // fails with ClassCastException.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the push service's answer to the app's C2DM receiver, as the system would; returns the registration. */
    private Intent deliverPushRegistration() {
        Intent intent;
        // Earlier started services are skipped until the registration intent; if the queue runs
        // out, the next intent is null and reading its action throws.
        do intent = shadowOf(app).getNextStartedService();
        while (!"com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction()));
        Robolectric.buildService(C2DMReceiver.class, intent).create().startCommand(0, 1);
        return intent;
    }

    /**
     * Same lookup as CommunityTest.tapAction: the indexed action bar child's actionbar_item is
     * clicked.
     */
    private static void pressAction(Activity screen, int index) {
        ((ViewGroup) screen.findViewById(R.id.actionbar_actions)).getChildAt(index).findViewById(R.id.actionbar_item).performClick();
    }

    @Test
    public void homeShowsTheTabsOfTheBuiltInLicence() throws Exception {
        Home home = janeAtHome();
        // Titles and screen classes are paired by index; the built-in licence gives these four
        // tabs, and Forums and Games are checked absent.
        String[] titles = {"Surveys", "Profile", "Community", "Rewards"};
        Class<?>[] screens = {Surveys.class, Profiles.class, Panels.class, Rewards.class};
        for (int i = 0; i < titles.length; i++) {
            View indicator = shadowOf(tab(home, titles[i])).getIndicatorAsView();
            assertEquals(titles[i], ((TextView) indicator.findViewById(R.id.tabsText)).getText().toString());
            assertEquals(screens[i], openTab(home, titles[i]).getClass());
        }
        assertNull(tab(home, "Forums"));
        assertNull(tab(home, "Games"));
    }

    @Test
    public void tabStripArrowsScrollTheTabsThatDoNotFit() throws Exception {
        Home home = janeAtHome();
        ViewGroup strip = (ViewGroup) home.findViewById(android.R.id.tabs);
        for (String title : new String[] {"Surveys", "Profile", "Community", "Rewards"}) {
            View indicator = shadowOf(tab(home, title)).getIndicatorAsView(); // where the real TabHost puts it
            ((ViewGroup) indicator.getParent()).removeView(indicator);
            strip.addView(indicator);
        }
        ((TabWidget) strip).setCurrentTab(0);
        // Idling lets pending layout run so the scroller has a nonzero size; createBitmap rejects
        // a zero width or height.
        shadowOf(Looper.getMainLooper()).idle();
        HScrollWithArrow scroller = (HScrollWithArrow) home.findViewById(R.id.tabScrollView);
        View left = home.findViewById(R.id.hScrollLeftArrow), right = home.findViewById(R.id.hScrollRightArrow);
        // Drawing once lets the scroller set its arrows: at scroll 0 only the right arrow shows,
        // because the four tabs are wider than the view.
        scroller.draw(new Canvas(Bitmap.createBitmap(scroller.getWidth(), scroller.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        // The right arrow scrolls forward and brings up the left arrow; the left arrow scrolls
        // back to 0 and hides itself again.
        right.performClick();
        assertTrue(scroller.getScrollX() > 0);
        assertEquals(View.VISIBLE, left.getVisibility());
        left.performClick();
        assertEquals(0, scroller.getScrollX());
        assertEquals(View.GONE, left.getVisibility());
    }

    /** Picks the last language in the list and presses Done; returns it once the choice is saved. */
    private static UserLanguage chooseLastLanguage(SelectLanguage language) {
        ListView list = (ListView) language.findViewById(R.id.languageListView);
        // The last position keeps the test independent of how many languages the list holds.
        int last = list.getCount() - 1;
        // performItemClick needs a row view, so it is built from the adapter rather than taken
        // from the screen.
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        pressAction(language, 0);
        waitUntil(language::isFinishing);
        // The item is read from the list after the screen finishes, since only the activity ended
        // and the adapter still holds it.
        return (UserLanguage) list.getItemAtPosition(last);
    }

    @Test
    public void firstRunAsksForTheLanguageThenAProfileUpdateOnce() throws Exception {
        Home home = janeAtHome();
        SelectLanguage language = next(SelectLanguage.class);
        // Back is refused until a language is chosen: a toast asks for one and the screen stays
        // open.
        language.onBackPressed();
        assertEquals(language.getString(R.string.msg_choose_def_lang), ShadowToast.getTextOfLatestToast());
        assertFalse(language.isFinishing());
        int chosen = chooseLastLanguage(language).getLanguageId();
        // The choice is saved both in the server's member record and on the current user.
        assertEquals(chosen, StubServer.member("jane.doe@mail.example").getInt("defaultLanguage"));
        assertEquals(chosen, WelneBex.UM.getCurrentUser().getDefaultLanguage().getLanguageId());
        // Home goes on to the profile prompt only when the language result is delivered back to
        // it.
        shadowOf(home).receiveResult(language.getIntent(), shadowOf(language).getResultCode(), null);

        RequestProfileUpdate request = next(RequestProfileUpdate.class);
        click(request, R.id.btnUpdProfileNow);
        // Update now finishes the prompt and opens EditProfile.
        waitUntil(request::isFinishing);
        next(EditProfile.class);

        home.finish();
        Home again = Robolectric.buildActivity(Home.class).setup().get();
        waitUntil(() -> tab(again, "Surveys") != null);
        // A second Home starts no activity, so the language and profile prompts appear only once.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void hebrewChosenAsTheLanguageReadsRightToLeft() {
        janeAtHome();
        SelectLanguage language = next(SelectLanguage.class);
        ListView list = (ListView) language.findViewById(R.id.languageListView);
        int hebrew = 0;
        while (((UserLanguage) list.getItemAtPosition(hebrew)).getLanguageId() != 40) hebrew++;
        list.performItemClick(list.getAdapter().getView(hebrew, null, list), hebrew, hebrew);
        pressAction(language, 0);
        waitUntil(language::isFinishing);
        // Right-to-left is decided from the saved language id.
        assertTrue(UserLanguage.isRTL(WelneBex.UM.getCurrentUser().getDefaultLanguage().getLanguageId()));
    }

    @Test
    public void theMemberAtHomeWithALocationTravelsInAnIntent() {
        janeAtHome(); // Home listens to the member's properties
        User jane = WelneBex.UM.getCurrentUser();
        // A member carrying a Location must still survive being put into an intent and read back.
        jane.setLocation(new Location("gps"));
        Parcel p = Parcel.obtain();
        new Intent().putExtra("user", jane).writeToParcel(p, 0);
        // Rewinding to position 0 lets the parcel be read from the start, so the User goes through
        // the same serialization as between processes.
        p.setDataPosition(0);
        User copy = (User) Intent.CREATOR.createFromParcel(p).getSerializableExtra("user");
        assertEquals("jane.doe@mail.example", copy.getEmail());
        copy.setCurrentQPoint(5); // tells its listeners, of which a copy has none
    }

    @Test
    public void homeSendsQueuedResponsesAndRegistersForPush() throws Exception {
        // Any earlier run of the response queue is let finish first, so Home's start begins a new
        // run that sees the file written below.
        waitUntil(() -> !SubmitResponseInQue.isStarted());
        // The name ends in survey id 11, matching the JSON inside; placing it under
        // SUBMIT_JSON_DIR makes it a queued response.
        File queued = SDCardUtils.getFile(app, "SUBMIT_JSON_DIR", "surveyanalytics.welnebex.submit_11");
        queued.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(queued)) {
            w.write("{\"panelMemberID\":1001,\"surveyID\":11,\"responses\":[]}");
        }
        janeAtHome();
        // A submitted file is deleted, and exactly one submit call must have reached the server.
        waitUntil(() -> !queued.exists());
        assertEquals(1, StubServer.calls("submit").length());

        // Home's start also asked for push registration; the id in that answer must end up in the
        // server's pushIds.
        String id = deliverPushRegistration().getStringExtra("registration_id");
        waitUntil(() -> StubServer.state().optJSONArray("pushIds").toString().contains(id));
    }

    @Test
    public void logOutForgetsTheMemberAndReturnsToLogin() throws Exception {
        Home home = janeAtHome();
        shadowOf(home).getNextStartedActivity(); // the first-run language prompt
        ListView rows = (ListView) openTab(home, "Profile").findViewById(R.id.lstAccount);
        waitUntil(() -> rows.getCount() > 6); // the member's profile questions have come
        // The last row of the account list is log-out.
        int logout = rows.getCount() - 1;
        rows.performItemClick(rows.getAdapter().getView(logout, null, rows), logout, logout);
        // Log-out takes effect at once, before Login is started.
        assertFalse(WelneBex.UM.isLoggedIn());
        next(Login.class);
    }

    @Test
    public void aLicenceArrivingAfterLogOutLeavesHomeWithoutTabs() {
        ScreensTest.signIn();
        CountDownLatch hold = new CountDownLatch(1);
        new AsyncTask<Void, Void, Void>() { // the licence request waits behind this task
            @Override
            protected Void doInBackground(Void... none) {
                // An interrupt is rethrown unchecked so the task cannot return early and release
                // the licence request before logout.
                try { hold.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
                return null;
            }
        }.execute();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Home is created while its licence request is held; logging out before releasing the
        // latch makes the licence arrive with no member, and Home must then add no tabs.
        WelneBex.UM.logout();
        hold.countDown();
        // Running the queued tasks lets the licence answer be handled before the check.
        drainTasks();
        assertNull(tab(home, "Surveys"));
    }

    @Test
    public void optionsMenuTogglesPushAndLocationAlerts() throws Exception {
        Login screen = Robolectric.buildActivity(Login.class).setup().get();
        Menu menu = new RoboMenu(screen);
        // The menu is built on a RoboMenu: item 0 toggles push and item 1 toggles location alerts.
        screen.onCreateOptionsMenu(menu);
        assertEquals("Register for push", menu.getItem(0).getTitle().toString());
        assertEquals("Disable location alert", menu.getItem(1).getTitle().toString());

        // Register starts the C2DM registration service, and a registration id is stored only
        // after its answer is delivered.
        screen.onOptionsItemSelected(menu.getItem(0));
        deliverPushRegistration();
        waitUntil(() -> !C2DMessaging.getRegistrationId(app).isEmpty());
        // The push title only changes when onPrepareOptionsMenu runs, so it is called after each
        // toggle.
        screen.onPrepareOptionsMenu(menu);
        assertEquals("Unregister push", menu.getItem(0).getTitle().toString());
        // Unregistering is marked at once, with no answer to deliver.
        screen.onOptionsItemSelected(menu.getItem(0));
        assertTrue(C2DMessaging.isPushUnregistered(app));
        screen.onPrepareOptionsMenu(menu);
        assertEquals("Register for push", menu.getItem(0).getTitle().toString());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        screen.onOptionsItemSelected(menu.getItem(1));
        // The location alert setting is a preference read with a default of true. Turning it off
        // cancels its alarm and turning it on schedules one again, and this item's title changes
        // with the selection itself, without onPrepareOptionsMenu.
        assertFalse(app.getSharedPreferences("GLOBAL_PREFERENCES_SETTINGS", 0).getBoolean("ENABLE_LOCATION_ALERT_PREF_KEY", true));
        assertEquals("Enable location alert", menu.getItem(1).getTitle().toString());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        screen.onOptionsItemSelected(menu.getItem(1));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals("Disable location alert", menu.getItem(1).getTitle().toString());
    }
}
