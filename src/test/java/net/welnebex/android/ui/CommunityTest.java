/*
 * Tests the communities screens against StubServer. The helpers open Panels, switch it to the
 * public list, tap a row to get the PanelDetail intent, and press action bar items; DiaryTest
 * reuses tapAction. A join goes from a Panels row to PanelDetail's join action, and its result is
 * handed back to Panels through receiveResult, since Robolectric does not return results between
 * activities. Server effects are checked through StubServer.calls and the member record.
 */
package net.welnebex.android.ui;

import static net.welnebex.android.TestSupport.waitUntil;
import static net.welnebex.android.ui.ScreensTest.rows;
import static net.welnebex.android.ui.ScreensTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.StubServer;
import java.util.List;
import net.welnebex.android.model.Panel;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.android.ui.survey.SurveyDriver;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Communities: joining a public one from its detail, a wrong invitation code, the primary panel's detail and links. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    @Before
    public void server() {
        StubServer.start();
    }

    /**
     * Panels and PanelDetail use the same list id, so this helper reads either screen's list.
     */
    static ListView list(Activity a) {
        return a.findViewById(R.id.ListView01);
    }

    /** Opens the communities tab on the public list. */
    static Panels publicCommunities() {
        signIn();
        Panels panels = Robolectric.buildActivity(Panels.class).setup().get();
        // Panels first shows the member's own communities, two for this member, and the public
        // button is only pressed once that list has loaded.
        waitUntil(() -> list(panels).getAdapter().getCount() == 2);
        panels.findViewById(R.id.publicCommunitiesButton).performClick();
        // The public list is recognised by its first item being public, since a count alone would
        // not tell it from the member's list.
        waitUntil(() -> list(panels).getAdapter().getCount() > 0 && ((Panel) list(panels).getAdapter().getItem(0)).getIsPublic());
        return panels;
    }

    /** Taps a row of the list and returns the intent it starts PanelDetail with. */
    static Intent tapRow(Panels panels, int row) {
        shadowOf(list(panels)).performItemClick(row);
        // Panels starts PanelDetail for a result, so the intent comes from the for-result queue;
        // callers keep it to deliver the result back.
        return shadowOf(panels).getNextStartedActivityForResult().intent;
    }

    static PanelDetail open(Intent intent) {
        return Robolectric.buildActivity(PanelDetail.class, intent).setup().get();
    }

    /**
     * The index counts the action bar's children from the first; each child holds the clickable
     * actionbar_item.
     */
    static void tapAction(Activity a, int index) {
        ((ViewGroup) a.findViewById(R.id.actionbar_actions)).getChildAt(index).findViewById(R.id.actionbar_item).performClick();
    }

    @Test
    public void joiningAPublicCommunityReturnsOkAndMyCommunitiesListIt() throws Exception {
        Panels panels = publicCommunities();
        Intent started = tapRow(panels, 0);
        PanelDetail detail = open(started);
        assertEquals("Travellers", ((TextView) detail.findViewById(R.id.detailHeader)).getText().toString());
        // On a public community's detail, action 0 is join.
        tapAction(detail, 0);
        waitUntil(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(ShadowToast.showedToast(detail.getString(R.string.success_joining_public_community)));
        // Public row 0 is Travellers, whose id 3 is sent as panelID.
        assertEquals(3, StubServer.calls("joinPanel").getJSONObject(0).getLong("panelID"));

        // Handing RESULT_OK back with the original intent makes Panels reload the member's
        // communities, now three with Travellers last.
        shadowOf(panels).receiveResult(started, Activity.RESULT_OK, null);
        waitUntil(() -> list(panels).getAdapter().getCount() == 3);
        assertEquals(List.of("WelneBex Panel", "Foodies", "Travellers"), rows(list(panels), R.id.panelHeader));
        // a subtitle's markup is shown as styling, as PanelDetail shows it
        CharSequence subtitle = ((TextView) list(panels).getChildAt(1).findViewById(R.id.panelSubtitle)).getText();
        assertEquals("Recipes, restaurants and tasting studies", subtitle.toString());
        // Exactly one StyleSpan shows the subtitle markup became styling instead of literal text.
        assertEquals(1, ((Spanned) subtitle).getSpans(0, subtitle.length(), StyleSpan.class).length);
    }

    @Test
    public void aRefusedJoinIsNotReportedAsSuccess() {
        Panels panels = publicCommunities();
        // the public list is not refreshed while the tab gets no result, so a second join of the same community is refused
        PanelDetail first = open(tapRow(panels, 0));
        tapAction(first, 0);
        waitUntil(first::isFinishing);
        PanelDetail again = open(tapRow(panels, 0));
        tapAction(again, 0);
        // The server's refusal text is shown verbatim as a toast, and the detail stays open with
        // the canceled result.
        waitUntil(() -> ShadowToast.showedToast("You are already a member of Travellers."));
        assertEquals("You are already a member of Travellers.", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void aWrongInvitationCodeIsRefused() throws Exception {
        signIn();
        Panels panels = Robolectric.buildActivity(Panels.class).setup().get();
        panels.findViewById(R.id.privateCommunitiesButton).performClick();
        ((EditText) panels.findViewById(R.id.rewardCodeEdit)).setText("BETA1999");
        panels.findViewById(R.id.joinPrivateButton).performClick();
        waitUntil(() -> ShadowToast.showedToast(panels.getString(R.string.error_invalid_invitation_code)));
        // The code is still sent to the server; the refusal leaves the member in the same two
        // communities.
        assertEquals("BETA1999", StubServer.calls("joinPanel").getJSONObject(0).getString("rewardCode"));
        assertEquals(2, StubServer.member("jane.doe@mail.example").getJSONArray("panels").length());
    }

    @Test
    public void thePrimaryPanelRowOpensItsDetailWhoseLinksOpenTheirPages() {
        Surveys surveys = SurveyDriver.openSurveys();
        waitUntil(() -> surveys.findViewById(R.id.primaryPanelFooter).isShown());
        surveys.findViewById(R.id.primaryPanelFooter).performClick();
        // The footer starts PanelDetail with a plain start, not for a result, so the plain
        // started-activity queue holds it.
        PanelDetail detail = Robolectric.buildActivity(PanelDetail.class, shadowOf(surveys).getNextStartedActivity()).setup().get();
        assertEquals("WelneBex Panel", ((TextView) detail.findViewById(R.id.detailHeader)).getText().toString());
        assertEquals("Our main community: surveys, news and rewards",
                ((TextView) detail.findViewById(R.id.detailSubtitle)).getText().toString());
        // not public: no join action
        assertEquals(0, ((ViewGroup) detail.findViewById(R.id.actionbar_actions)).getChildCount());
        assertEquals(List.of("Panel rules", "Help"), rows(list(detail), R.id.panelHeader));

        // Row 1 is Help; a link row opens an ACTION_VIEW intent on that panel's address.
        shadowOf(list(detail)).performItemClick(1);
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.welnebex.example/panel/1/help", view.getDataString());
    }
}
