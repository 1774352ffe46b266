/*
 * Robolectric tests that build each screen through its whole lifecycle against the StubServer
 * backend and check what it lists, starts and stores. Most tests put the seed member in place with
 * signIn before building a screen, then poll with waitUntil because the screens fill their lists
 * in the background. The rows helper reads the text shown in each list row, and nextStarted takes
 * the next intent the application was asked to start. Objects handed from screen to screen travel
 * as a string extra that WelneBex.getIntentParameter turns back into the object, so the tests read
 * them that way.
 */
package net.welnebex.android.ui;

import static net.welnebex.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.StubServer;
import java.util.ArrayList;
import java.util.List;
import net.welnebex.android.DeviceRegistrar;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Panel;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The badge, community, profile, opt-in, push-account and player screens, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void server() {
        // JUnit runs this before each test, so the backend replacement is up before any screen is
        // built.
        StubServer.start();
    }

    /** The seed member Jane as the user who is logged in. */
    public static User signIn() {
        // The user is built locally and saved through UM.saveNewUser, with no log-in call to the
        // server, so any screen that reads the current user sees Jane with member id 1001.
        User user = new User();
        user.setPanelMemberID(1001);
        user.setEmail("jane.doe@mail.example");
        user.setFirstName("Jane");
        user.setLastName("Doe");
        WelneBex.UM.saveNewUser(user);
        return user;
    }

    static List<String> rows(ListView list, int textId) {
        // Robolectric does no layout pass of its own, so without this the list has no child views
        // and getChildCount returns 0.
        shadowOf(list).populateItems();
        List<String> texts = new ArrayList<>();
        // Children are read in position order, one string per row; a row without a view of textId
        // would throw here.
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return texts;
    }

    static Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so successive calls walk the queue
        // and give null once it is empty; callers dereference the result, so a start that never
        // happened fails the test.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void badgesListsTheBadgesTheMemberHolds() {
        signIn();
        Badges badges = Robolectric.buildActivity(Badges.class).setup().get();
        ListView list = badges.findViewById(R.id.ListView01);
        // The badges arrive asynchronously, so the rows are read only once the adapter holds at
        // least one.
        waitUntil(() -> list.getAdapter().getCount() > 0);
        // given: Early bird; earned by one completed survey: First survey; Survey star needs five
        assertEquals(List.of("First survey", "Early bird"), rows(list, R.id.badgeHeader));
    }

    @Test
    public void panelsShowsMineAndPublicOnesAndJoinsByCode() {
        signIn();
        Panels panels = Robolectric.buildActivity(Panels.class).setup().get();
        ListView list = panels.findViewById(R.id.ListView01);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // The member's own panels come first: the list reads "WelneBex Panel", then "Foodies".
        assertEquals(List.of("WelneBex Panel", "Foodies"), rows(list, R.id.panelHeader));

        panels.findViewById(R.id.publicCommunitiesButton).performClick();
        // Both lists hold two panels, so a count of 2 alone could still be the member's own list;
        // the first item being public shows that the public list has replaced it.
        waitUntil(() -> list.getAdapter().getCount() == 2 && ((Panel) list.getAdapter().getItem(0)).getIsPublic());
        assertEquals(List.of("Travellers", "Gamers"), rows(list, R.id.panelHeader));
        // Position 1 is "Gamers", the second public panel, which must reach PanelDetail in the
        // "panel" extra.
        shadowOf(list).performItemClick(1);
        Intent detail = nextStarted();
        assertEquals(PanelDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("Gamers", ((Panel) WelneBex.getIntentParameter(detail.getStringExtra("panel"))).getTitle());

        panels.findViewById(R.id.privateCommunitiesButton).performClick();
        // On the private tab the list stays hidden until a code has been entered and joined.
        assertEquals(View.GONE, list.getVisibility());
        ((EditText) panels.findViewById(R.id.rewardCodeEdit)).setText("beta2024");
        panels.findViewById(R.id.joinPrivateButton).performClick();
        // After the join the list is shown again with three panels: the two the member had and
        // "Beta Testers" added at position 2.
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 3);
        assertTrue(ShadowToast.showedToast(panels.getString(R.string.success_joining_private_community)));
        assertEquals("Beta Testers", ((Panel) list.getAdapter().getItem(2)).getTitle());
    }

    @Test
    public void profilesListsTheMembersRowsOpensAnEditorAndLogsOut() {
        signIn();
        Profiles profiles = Robolectric.buildActivity(Profiles.class).setup().get();
        ListView list = profiles.findViewById(R.id.lstAccount);
        // More than six rows: the five profile fields checked below plus further rows, the last of
        // which logs out.
        waitUntil(() -> list.getAdapter().getCount() > 6);
        List<String> names = rows(list, R.id.profileHeader);
        assertEquals(List.of("First name", "Last name", "E-mail", "Language", "Nickname"), names.subList(0, 5));
        assertEquals("Jane", rows(list, R.id.profileSubtitle).get(0));
        // Position 4 is the Nickname row, whose subtitle reads "JD".
        assertEquals("JD", rows(list, R.id.profileSubtitle).get(4));

        shadowOf(list).performItemClick(4);
        Intent edit = nextStarted();
        assertEquals(EditProfile.class.getName(), edit.getComponent().getClassName());
        // EditProfile receives a list of profiles whose first entry is the row that was tapped.
        List<?> edited = (List<?>) WelneBex.getIntentParameter(edit.getStringExtra("profiles"));
        assertEquals("Nickname", ((Profile) edited.get(0)).getName());

        // Tapping the last row logs out, clears the logged-in user and sends the member to Login.
        shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
        assertFalse(WelneBex.UM.isLoggedIn());
        assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
        // The Profiles screen finishes itself as well.
        assertTrue(profiles.isFinishing());
    }

    @Test
    public void optInDoneReturnsTheCheckBox() {
        // No sign-in is needed here: the opt-in screen only reports its checkbox.
        DataCollectOptIn optin = Robolectric.buildActivity(DataCollectOptIn.class).setup().get();
        ((CheckBox) optin.findViewById(R.id.chkAccept)).setChecked(true);
        ViewGroup actions = optin.findViewById(R.id.actionbar_actions);
        // The done action is the first action-bar child; the click goes to its inner
        // actionbar_item view.
        actions.getChildAt(0).findViewById(R.id.actionbar_item).performClick();
        assertTrue(optin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(optin).getResultCode());
        // The default of false means a result without the "Extra_Accepted" extra would fail this
        // check.
        assertTrue(shadowOf(optin).getResultIntent().getBooleanExtra("Extra_Accepted", false));
    }

    @Test
    public void googleAccountSetupKeepsTheAccountAndShowsTheRegistration() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The shadow AccountManager is seeded with exactly one account of type com.google for the
        // setup screen to find.
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane@gmail.example", "com.google"));
        GoogleAccountSetup setup = Robolectric.buildActivity(GoogleAccountSetup.class).setup().get();
        // Pressing next stores the account name in the "C2DM Storage" preferences under
        // "accountName".
        setup.findViewById(R.id.next).performClick();
        assertEquals("jane@gmail.example",
                app.getSharedPreferences("C2DM Storage", Context.MODE_PRIVATE).getString("accountName", null));

        // what C2DMReceiver.onRegistered does with the id the push service hands out
        DeviceRegistrar.registerWithServer(app, "reg-4711");
        // The confirmation text only exists once the registration has gone through, so the test
        // polls for the view before reading it.
        waitUntil(() -> setup.findViewById(R.id.connected_with_account_text) != null);
        assertEquals("Survey notifications go to jane@gmail.example.",
                ((TextView) setup.findViewById(R.id.connected_with_account_text)).getText().toString());
        // The registration id must also reach the backend replacement's list of push ids.
        assertTrue(StubServer.state().getJSONArray("pushIds").toString().contains("reg-4711"));
    }

    @Test
    public void audioVideoPlayerPlaysPausesAndStops() {
        Context app = RuntimeEnvironment.getApplication();
        Uri video = Uri.parse("file:///sdcard/answer.mp4");
        // ShadowMediaPlayer only plays sources it has been told about; this one lasts 5000 ms and
        // prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, video), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each player the screen creates is recorded, so players.get(0) is the first one the
        // screen made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent intent = new Intent(app, AudioVideoPlayer.class)
                .putExtra("AudioVideoPlayer_EXTRA_RESOURCE_TYPE", 4)
                .putExtra("AudioVideoPlayer_EXTRA_RESOURCE_PATH", video.toString());
        AudioVideoPlayer player = Robolectric.buildActivity(AudioVideoPlayer.class, intent).setup().get();
        TextView status = player.findViewById(R.id.txtPlayStatus);

        player.findViewById(R.id.btnPlayAudio).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        player.findViewById(R.id.btnPauseAudio).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        assertEquals("Paused", status.getText().toString());
        player.findViewById(R.id.btnStopAudio).performClick();
        // END is the state of a released player, so stopping both stops playback and releases the
        // player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals("Stopped", status.getText().toString());
    }
}
