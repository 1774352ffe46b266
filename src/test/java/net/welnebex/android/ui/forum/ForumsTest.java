/*
 * Walks the forum screens end to end against StubServer. Forums first shows one list in which
 * discussion headers and topics share an adapter. The test waits until a discussion is first and a
 * topic is last, then taps the topic at position 2. It builds a second Forums screen from the
 * intent that tap started, showing the topic and its comments. There an empty send is refused, and
 * a real one is added as a third comment both on screen and in the server's stored topic.
 */
package net.welnebex.android.ui.forum;

import static net.welnebex.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.StubServer;
import net.welnebex.android.model.ForumDiscussion;
import net.welnebex.android.model.ForumTopic;
import net.welnebex.android.ui.ScreensTest;
import net.welnebex.android.ui.embee_pay.R;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The forum: discussions and topics, a topic's comments, and posting one, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ForumsTest {
    @Test
    public void forumListsTopicsOpensOneAndPostsAComment() throws Exception {
        StubServer.start();
        ScreensTest.signIn();
        Forums forums = Robolectric.buildActivity(Forums.class).setup().get();
        ListView list = forums.findViewById(R.id.ListView01);
        // Waits for more than two rows with a discussion at the top and a topic at the end, so
        // both kinds of row have loaded before positions 0 and 2 are read.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2
                && list.getAdapter().getItem(list.getAdapter().getCount() - 1) instanceof ForumTopic
                && list.getAdapter().getItem(0) instanceof ForumDiscussion);
        assertEquals("General", ((ForumDiscussion) list.getAdapter().getItem(0)).getName());
        // Discussion rows act as headers and cannot be tapped.
        assertFalse(list.getAdapter().isEnabled(0));
        assertEquals("Favourite reward?", ((ForumTopic) list.getAdapter().getItem(2)).getTitle());

        shadowOf(list).performItemClick(2);
        // Robolectric records the started intent instead of launching it, so the topic screen is
        // built from that intent by hand.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Forums topic = Robolectric.buildActivity(Forums.class, open).setup().get();
        assertEquals("Favourite reward?", ((TextView) topic.findViewById(R.id.topicHeader)).getText().toString());
        ViewGroup comments = topic.findViewById(R.id.containedLinear);
        // The topic has two comments already, each one a child view of the container.
        waitUntil(() -> comments.getChildCount() == 2);

        topic.findViewById(R.id.commentSend).performClick();
        // An empty send is refused with the validation toast.
        assertEquals(topic.getString(R.string.validation_enter_comment), ShadowToast.getTextOfLatestToast());
        ((EditText) topic.findViewById(R.id.commentEdit)).setText("Mine was the cinema too.");
        topic.findViewById(R.id.commentSend).performClick();
        // The posted comment becomes the third child, index 2.
        waitUntil(() -> comments.getChildCount() == 3);
        assertTrue(ShadowToast.showedToast(topic.getString(R.string.msg_comment_posted)));
        assertEquals("Mine was the cinema too.",
                ((TextView) comments.getChildAt(2).findViewById(R.id.topicBody)).getText().toString());
        // dated like the seeded comments
        assertFalse(((TextView) comments.getChildAt(2).findViewById(R.id.topicDate)).getText().toString().isEmpty());
        // The first stored topic is the one that was opened, and its comment array now ends with
        // the posted text at index 2.
        JSONArray stored = StubServer.state().getJSONArray("topics").getJSONObject(0).getJSONArray("comments");
        assertEquals("Mine was the cinema too.", stored.getJSONObject(2).getString("text"));
    }
}
