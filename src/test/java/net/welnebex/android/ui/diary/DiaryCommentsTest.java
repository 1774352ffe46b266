/*
 * Drives the diary comment screen end to end against StubServer. After signing in, it opens
 * DiaryComments with the note passed as JSON in the intent, then checks the note text and the two
 * comments loaded for it. It opens the add-comment form, checks that an empty send is refused with
 * a toast, and sends a real comment once GPS is set up as the only enabled provider. The last
 * checks cover the list, the toast, the Diary.needsRefresh flag, and what the server stored and
 * received.
 */
package net.welnebex.android.ui.diary;

import static net.welnebex.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.StubServer;
import net.welnebex.android.model.DiaryComment;
import net.welnebex.android.ui.ScreensTest;
import net.welnebex.android.ui.embee_pay.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A diary note's comments and adding one, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class DiaryCommentsTest {
    @Test
    public void diaryCommentsShowsTheNoteAndAddsAComment() throws Exception {
        StubServer.start();
        ScreensTest.signIn();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is on and the network provider is off, so the fix simulated after sending arrives
        // through GPS, the same provider the Location built below names.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The id extra and the id inside the JSON are both 301, and commentCount 2 matches the two
        // comments the list is expected to load.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiaryComments.class)
                .putExtra("EXTRA_DIARY_ID", 301)
                .putExtra("EXTRA_DIARY_JSON", "{\"id\":301,\"author\":\"Jane\",\"text\":\"Bought new running shoes today.\",\"commentCount\":2}");
        DiaryComments screen = Robolectric.buildActivity(DiaryComments.class, intent).setup().get();
        // The note text is read at once with no waiting, while the comment list fills later.
        assertEquals("Bought new running shoes today.", ((TextView) screen.findViewById(R.id.txtDiaryNote)).getText().toString());
        ListView list = screen.findViewById(R.id.lstDiaryComments);
        // Right after setup the adapter may still be null, so it is checked before getCount is
        // read.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Which brand?", ((DiaryComment) list.getAdapter().getItem(0)).getText());

        // The add button reveals the new-comment row, and send is tapped before any text is typed
        // to check validation.
        screen.findViewById(R.id.btn_add_comment).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.commentNewLinLay).getVisibility());
        screen.findViewById(R.id.commentSend).performClick();
        assertEquals(screen.getString(R.string.validation_enter_comment), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.commentEdit)).setText("Good luck with the training!");
        // Cleared first so that the needsRefresh assertion below can only pass if this send set
        // it.
        Diary.needsRefresh = false;
        screen.findViewById(R.id.commentSend).performClick();
        // the comment goes out once the location service has its fix
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.77);
        here.setLongitude(-122.42);
        shadowOf(locations).simulateLocation(here);
        // The new comment lands at index 2, after the two comments already there.
        waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("Good luck with the training!", ((DiaryComment) list.getAdapter().getItem(2)).getText());
        assertNotNull(((DiaryComment) list.getAdapter().getItem(2)).getCreationDate());
        assertTrue(ShadowToast.showedToast(screen.getString(R.string.msg_comment_posted)));
        assertTrue(Diary.needsRefresh);
        // The note is the first diary entry in the server state, and its comment array grows from
        // 2 to 3.
        assertEquals(3, StubServer.state().getJSONArray("diary").getJSONObject(0).getJSONArray("comments").length());
        // The recorded postDiaryFeedComment call carries the simulated fix's latitude, 37.77,
        // within 0.001.
        assertEquals(37.77, StubServer.calls("postDiaryFeedComment").getJSONObject(0).getDouble("latitude"), 0.001);
    }
}
