/*
 * Tests the diary screens against StubServer. openDiary signs in and waits for the note list,
 * withGps brings a screen up with GPS on, and fix builds a location to simulate. Adding a note and
 * posting a comment both post only after a location fix arrives, so each test taps send first and
 * simulates a fix afterwards. Results and returns between screens are driven by hand through
 * receiveResult and lifecycle calls on the controllers.
 */
package net.welnebex.android.ui;

import static net.welnebex.android.TestSupport.waitUntil;
import static net.welnebex.android.ui.CommunityTest.tapAction;
import static net.welnebex.android.ui.ScreensTest.rows;
import static net.welnebex.android.ui.ScreensTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import backend.StubServer;
import java.util.List;
import net.welnebex.android.model.DiaryComment;
import net.welnebex.android.ui.diary.AddDiaryItem;
import net.welnebex.android.ui.diary.Diary;
import net.welnebex.android.ui.diary.DiaryComments;
import net.welnebex.android.ui.embee_pay.R;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** The diary (behind a licence flag, so started directly): notes, adding one with its location, a note's comments. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {
    @Before
    public void server() {
        StubServer.start();
    }

    static ListView notes(Activity diary) {
        return diary.findViewById(R.id.lstDiaryItems);
    }

    static ActivityController<Diary> openDiary() {
        signIn();
        ActivityController<Diary> diary = Robolectric.buildActivity(Diary.class).setup();
        // Notes load in the background; the adapter is set only once they arrive.
        waitUntil(() -> notes(diary.get()).getAdapter() != null);
        return diary;
    }

    /** Starts a screen that waits for a location fix with the device's GPS on; returns its location manager. */
    static <T extends Activity> ShadowLocationManager withGps(ActivityController<T> screen) {
        LocationManager lm = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // These are the steps setup would run after create.
        screen.start().postCreate(null).resume().visible();
        return shadowOf(lm);
    }

    /**
     * Each call returns a new GPS Location with accuracy 12 and the current time; only latitude
     * and longitude are compared with what the server received.
     */
    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(12);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void diaryListsMyNotesWithDatesAndCommentCounts() {
        ListView list = notes(openDiary().get());
        // The 12 March note is listed before the 10 March one, newest first.
        assertEquals(List.of("Tried the new cafe on the corner.", "Bought new running shoes today."), rows(list, R.id.txtNote));
        assertEquals(List.of("0 comments", "2 comments"), rows(list, R.id.txtCommentCount));
        assertEquals(List.of("Tue", "Sun"), rows(list, R.id.txtWeekDay));
        assertEquals(List.of("12", "10"), rows(list, R.id.txtDay));
        assertEquals(List.of("Mar", "Mar"), rows(list, R.id.txtMonth));
    }

    @Test
    public void addingANotePostsItWithTheLocationAndTheListShowsItOnReturn() throws Exception {
        ActivityController<Diary> diary = openDiary();
        tapAction(diary.get(), 0);
        Intent started = shadowOf(diary.get()).getNextStartedActivityForResult().intent;
        ActivityController<AddDiaryItem> add = Robolectric.buildActivity(AddDiaryItem.class, started).create();
        ShadowLocationManager gps = withGps(add);
        AddDiaryItem screen = add.get();
        ViewGroup actions = screen.findViewById(R.id.actionbar_actions);
        EditText note = screen.findViewById(R.id.txtNote);
        // The send action is enabled only while the note has text, and turns off again when the
        // text is cleared.
        assertFalse(actions.getChildAt(0).findViewById(R.id.actionbar_item).isEnabled());
        note.setText("Ran 5 km along the bay.");
        assertTrue(actions.getChildAt(0).findViewById(R.id.actionbar_item).isEnabled());
        note.setText("");
        assertFalse(actions.getChildAt(0).findViewById(R.id.actionbar_item).isEnabled());
        note.setText("Ran 5 km along the bay.");

        tapAction(screen, 0);
        // The post waits for this fix, whose coordinates are sent as latitude and longitude.
        gps.simulateLocation(fix(37.8080, -122.4177));
        waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        JSONObject posted = StubServer.calls("postDiaryFeed").getJSONObject(0);
        assertEquals("Ran 5 km along the bay.", posted.getString("feedContent"));
        // A 1e-6 tolerance absorbs rounding of the doubles through JSON.
        assertEquals(37.8080, posted.getDouble("latitude"), 1e-6);
        assertEquals(-122.4177, posted.getDouble("longitude"), 1e-6);

        // RESULT_OK handed back to the diary makes it reload, putting the new note first.
        shadowOf(diary.get()).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals("Ran 5 km along the bay.", rows(notes(diary.get()), R.id.txtNote).get(0));
    }

    @Test
    public void aNoteOpensWithItsCommentsAndACommentRefreshesTheCounts() throws Exception {
        ActivityController<Diary> diary = openDiary();
        shadowOf(notes(diary.get())).performItemClick(1);
        Intent open = shadowOf(diary.get()).getNextStartedActivity();
        // Row 1 is the running-shoes note, diary id 301, with two comments.
        assertEquals(301, open.getIntExtra(DiaryComments.EXTRA_DIARY_ID, 0));
        // Pausing and stopping the diary now is what lets the later restart reload it with new
        // counts.
        diary.pause().stop();
        ActivityController<DiaryComments> comments = Robolectric.buildActivity(DiaryComments.class, open).create();
        ShadowLocationManager gps = withGps(comments);
        DiaryComments screen = comments.get();
        ListView list = screen.findViewById(R.id.lstDiaryComments);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        screen.findViewById(R.id.btn_add_comment).performClick();
        ((EditText) screen.findViewById(R.id.commentEdit)).setText("Show us a photo!");
        screen.findViewById(R.id.commentSend).performClick();
        gps.simulateLocation(fix(37.7749, -122.4194));
        // The comment is posted after the fix, and the list reloads to three with the new comment
        // last.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("Show us a photo!", ((DiaryComment) list.getAdapter().getItem(2)).getText());
        // The comment carries the fix's coordinates, so the server receives latitude 37.7749.
        assertEquals(37.7749, StubServer.calls("postDiaryFeedComment").getJSONObject(0).getDouble("latitude"), 1e-6);

        comments.pause().stop().destroy();
        // Restarting and resuming reloads the notes, so the second row's count goes from 2 to 3
        // comments.
        diary.restart().start().resume();
        waitUntil(() -> rows(notes(diary.get()), R.id.txtCommentCount).get(1).equals("3 comments"));
    }
}
