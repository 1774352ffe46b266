/*
 * Drives the invite screens in Robolectric against StubServer, logged in as one member before each
 * test. Every test opens InviteFriends from the Rewards action bar through inviteThrough and picks
 * one channel: typed addresses, the device address book, an e-mail app chooser, or Facebook
 * friends. Results are read back from toasts, from the addresses the stub server recorded for its
 * latest invite, from the started chooser intent, or from the wall posts the local Facebook
 * account kept. AddressBook is registered under the contacts authority so that the address-book
 * screen reads rows this test inserts.
 */
package net.welnebex.android.ui;

import static net.welnebex.android.TestSupport.waitUntil;
import static net.welnebex.android.ui.RewardsTest.logIn;
import static net.welnebex.android.ui.RewardsTest.press;
import static net.welnebex.android.ui.ScreensTest.rows;
import static net.welnebex.android.ui.StartTest.click;
import static net.welnebex.android.ui.StartTest.next;
import static net.welnebex.android.ui.StartTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;

import backend.StubServer;
import com.facebook.android.Facebook;
import java.util.List;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.android.ui.invite.InviteContacts;
import net.welnebex.android.ui.invite.InviteFacebookFriends;
import net.welnebex.android.ui.invite.InviteTextual;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Inviting friends from Rewards: typed addresses, the address book, e-mail and Facebook, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    /**
     * Shared by addContact (content resolver) and the e-mail test (package manager and strings).
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void server() {
        // The server has to be running first, because logIn waits for the Login screen to finish
        // and that screen needs the server's answer.
        StubServer.start();
        logIn("jane.doe@mail.example", "welcome1");
    }

    /** Opens InviteFriends from Rewards' action bar and presses one of its buttons. */
    private static void inviteThrough(int button) {
        // press clicks the action-bar button whose Action drawable is the invite icon, and fails
        // the test if no such button exists.
        press(Robolectric.buildActivity(Rewards.class).setup().get(), R.drawable.invite_friend_action);
        // The button id chooses the channel; the screen it starts is then fetched by the test with
        // next.
        click(next(InviteFriends.class), button);
    }

    /**
     * Gives the addresses of the most recent invite only, so each test sees just its own call.
     */
    private static JSONArray invited() throws Exception {
        JSONArray invites = StubServer.state().getJSONArray("invites");
        // With no invite recorded it returns an empty array rather than throwing; otherwise it
        // takes the last entry's emailAddressValues, e.g. the second list after two invites.
        return invites.length() == 0 ? new JSONArray() : invites.getJSONObject(invites.length() - 1).getJSONArray("emailAddressValues");
    }

    @Test
    public void typedAddressesAreInvitedAndAMalformedLineStopsThemAll() throws Exception {
        inviteThrough(R.id.inviteTextualList);
        InviteTextual textual = next(InviteTextual.class);
        type(textual, R.id.emailsInput, "anna@mail.example\nbob at mail");
        click(textual, R.id.inviteBtn);
        assertEquals("Email at line 2 is not a valid email", ShadowToast.getTextOfLatestToast());
        // Zero calls proves the valid first line was not sent either: one bad line blocks the
        // whole batch.
        assertEquals(0, StubServer.calls("inviteFriends").length());

        // Typing again replaces the field's text, so only these two lines are sent.
        type(textual, R.id.emailsInput, "anna@mail.example\nbob@mail.example");
        click(textual, R.id.inviteBtn);
        // The invite completes asynchronously; the toast and server state are only read once the
        // screen has finished.
        waitUntil(textual::isFinishing);
        assertEquals(textual.getString(R.string.invite_toast_success_body), ShadowToast.getTextOfLatestToast());
        // Addresses arrive in the order they were typed.
        assertEquals("[\"anna@mail.example\",\"bob@mail.example\"]", invited().toString());
    }

    /**
     * The device's contacts provider: data rows of several kinds, each with its contact's display_name; the e-mail
     * URI answers the e-mail rows. An address's own label (data4) is mostly left empty, as here.
     */
    public static class AddressBook extends ContentProvider {
        /**
         * Held per provider instance; every insert and query goes through this one in-memory
         * database.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so the rows last only as long as this
            // provider.
            db = SQLiteDatabase.create(null);
            // Column names match the ContactsContract.Data constants that addContact writes: data1
            // holds the address or number.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, display_name TEXT, mimetype TEXT, data1 TEXT, data4 TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The passed uri, selection and args are ignored and the e-mail mimetype is always the
            // filter, so phone rows never come back; only the projection and order are honoured.
            return db.query("data", projection, "mimetype = ?", new String[] {Email.CONTENT_ITEM_TYPE}, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the content uri with the new row id appended, as a real provider's insert
            // does.
            return ContentUris.withAppendedId(uri, db.insert("data", null, values));
        }

        @Override
        public String getType(Uri uri) { return null; }

        /**
         * Changes nothing and reports zero rows, for both update and delete.
         */
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    /**
     * Goes through the content resolver, so it only reaches AddressBook once that provider is
     * registered for the contacts authority.
     */
    private void addContact(String name, String kind, String value) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.DISPLAY_NAME, name);
        row.put(ContactsContract.Data.MIMETYPE, kind);
        row.put(ContactsContract.Data.DATA1, value);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    @Test
    public void checkedAddressBookContactsAreInvitedAndNoneCheckedIsRefused() throws Exception {
        // Registration has to come before addContact and before the screen queries contacts.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        addContact("Zoe Hart", Email.CONTENT_ITEM_TYPE, "zoe@mail.example");
        addContact("Anna Berg", Email.CONTENT_ITEM_TYPE, "anna@mail.example");
        // Bob gets a phone row and an e-mail row; the provider returns only the e-mail one, so he
        // appears once.
        addContact("Bob Stone", Phone.CONTENT_ITEM_TYPE, "555 0100");
        addContact("Bob Stone", Email.CONTENT_ITEM_TYPE, "bob@mail.example");
        inviteThrough(R.id.inviteAddressBookList);
        InviteContacts contacts = next(InviteContacts.class);
        ListView list = contacts.findViewById(R.id.inviteContacts);
        // Inserted as Zoe, Anna, Bob, yet listed alphabetically; the provider applies only the
        // order it is given, so the sorting comes from the screen side.
        assertEquals(List.of("Anna Berg", "Bob Stone", "Zoe Hart"), rows(list, R.id.inviteRowName));
        // Row 1 is Bob, and it shows his e-mail, not the phone number.
        assertEquals("bob@mail.example", rows(list, R.id.inviteRowEmail).get(1));

        // Pressing invite with nothing checked gives the error toast and sends nothing.
        click(contacts, R.id.inviteBtn);
        assertEquals(contacts.getString(R.string.invite_fromContacts_subscreen_invite_err1), ShadowToast.getTextOfLatestToast());
        assertEquals(0, StubServer.calls("inviteFriends").length());

        // Checks Anna (row 0) and Zoe (row 2), leaving Bob out.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(2);
        click(contacts, R.id.inviteBtn);
        waitUntil(contacts::isFinishing);
        // Only the checked addresses are sent, in list order.
        assertEquals("[\"anna@mail.example\",\"zoe@mail.example\"]", invited().toString());
    }

    @Test
    public void emailInviteOffersTheMailAppsAMailWithTheInviteStrings() throws Exception {
        // A mail activity plus a filter for ACTION_SEND, the default category and text/plain, so
        // that the invite intent has something to resolve to.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);

        inviteThrough(R.id.inviteDirectMail);
        // The screen starts a chooser that wraps the actual send intent in EXTRA_INTENT.
        Intent chooser = ScreensTest.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Resolving to the registered activity shows that the wrapped intent's action, category
        // and type match the filter.
        assertEquals(mail.getClassName(), app.getPackageManager().queryIntentActivities(invite, 0).get(0).activityInfo.name);
        assertEquals(app.getString(R.string.invite_directMail_subscreen_subject), invite.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.invite_directMail_subscreen_body), invite.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(app.getString(R.string.invite_directMail_subscreen_cc), invite.getStringArrayExtra(Intent.EXTRA_CC)[0]);
    }

    @Test
    public void facebookFriendsPickedGetTheMessageOnTheirWallAndAreInvited() throws Exception {
        // The logged-in Facebook user and two friends, Ann Lee (101) and Bo Chan (102).
        Facebook.setLocalAccount("{\"id\":\"100\",\"first_name\":\"Jane\",\"last_name\":\"Doe\"}",
                "[{\"id\":\"101\",\"name\":\"Ann Lee\"},{\"id\":\"102\",\"name\":\"Bo Chan\"}]");
        inviteThrough(R.id.inviteFacebookFriends);
        InviteFacebookFriends facebook = next(InviteFacebookFriends.class);
        ListView list = facebook.findViewById(R.id.lstFriends);
        // The friend list loads asynchronously; the test waits until both rows exist.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(List.of("Ann Lee", "Bo Chan"), rows(list, R.id.rewardHeader));
        // Checks only Bo Chan, whose id is 102.
        list.getChildAt(1).findViewById(R.id.chkFriend).performClick();

        click(facebook, R.id.fbInviteNext);
        // Next reveals the message panel where the wall message is typed.
        assertEquals(View.VISIBLE, facebook.findViewById(R.id.pnlFbMessage).getVisibility());
        type(facebook, R.id.fbMessage, "Come and join me");
        click(facebook, R.id.inviteBtn);
        waitUntil(facebook::isFinishing);
        // The toast counts the one friend that was picked.
        assertTrue(ShadowToast.showedToast("Message posted on wall of 1 friend(s)."));
        List<JSONObject> posts = Facebook.getPosts();
        assertEquals(1, posts.size());
        assertEquals("102", posts.get(0).getString("to"));
        // The post body is form-encoded with the message first and spaces as %20.
        assertTrue(posts.get(0).getString("body").startsWith("message=Come%20and%20join%20me&"));
        // Besides the wall post, the server records one invite.
        assertEquals(1, invited().length());
    }

    @Test
    public void selectAllInvitesFacebookFriendsNotYetScrolledTo() throws Exception {
        JSONArray friends = new JSONArray();
        // Thirty friends with ids 201 to 230, more rows than the list creates views for at first.
        for (int i = 1; i <= 30; i++) friends.put(new JSONObject().put("id", "" + (200 + i)).put("name", "Friend " + i));
        Facebook.setLocalAccount("{\"id\":\"100\",\"first_name\":\"Jane\",\"last_name\":\"Doe\"}", friends.toString());
        inviteThrough(R.id.inviteFacebookFriends);
        InviteFacebookFriends facebook = next(InviteFacebookFriends.class);
        ListView list = facebook.findViewById(R.id.lstFriends);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 30);
        // Select-all has to mark every friend, including rows that never got a view.
        click(facebook, R.id.chkAllFriends);
        click(facebook, R.id.fbInviteNext);
        click(facebook, R.id.inviteBtn);
        waitUntil(facebook::isFinishing);
        // One wall post per friend, so none were skipped.
        assertEquals(30, Facebook.getPosts().size());
    }
    @Test
    public void facebookWallMessageWithAnAmpersandReachesTheWallWhole() throws Exception {
        Facebook.setLocalAccount("{\"id\":\"100\",\"first_name\":\"Jane\",\"last_name\":\"Doe\"}", "[{\"id\":\"101\",\"name\":\"Ann Lee\"}]");
        inviteThrough(R.id.inviteFacebookFriends);
        InviteFacebookFriends facebook = next(InviteFacebookFriends.class);
        ListView list = facebook.findViewById(R.id.lstFriends);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getChildAt(0).findViewById(R.id.chkFriend).performClick();
        click(facebook, R.id.fbInviteNext);
        // "&" and "=" have to be percent-encoded; unencoded, the form body would end the message
        // at "Tea ".
        type(facebook, R.id.fbMessage, "Tea & cake = fun");
        click(facebook, R.id.inviteBtn);
        waitUntil(facebook::isFinishing);
        String body = Facebook.getPosts().get(0).getString("body");
        // The "?" prefix lets Uri parse the body as a query string, and the decoded message must
        // match what was typed.
        assertEquals("Tea & cake = fun", Uri.parse("?" + body).getQueryParameter("message"));
    }
}
