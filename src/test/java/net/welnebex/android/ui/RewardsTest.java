/*
 * Covers the Rewards list, redeeming a reward from its detail screen, and the badges, games, shop
 * and store-locator screens, all against StubServer. It also provides helpers that other screen
 * tests import: logIn, press, text and loadedUrl. A typical test logs in, builds a screen, waits
 * for its asynchronous list to fill, acts on it, and checks both the UI and the member record the
 * server holds.
 */
package net.welnebex.android.ui;

import static net.welnebex.android.TestSupport.waitUntil;
import static net.welnebex.android.TestSupport.withString;
import static net.welnebex.android.ui.ScreensTest.rows;
import static net.welnebex.android.ui.StartTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import backend.StubServer;
import com.markupartist.android.widget.ActionBar;
import java.util.List;
import net.welnebex.android.ui.embee_pay.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Rewards and redeeming one, badges, games, the shop and the store locator, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    @Before
    public void server() {
        StubServer.start();
    }

    /** Logs in on the Login screen; the member's points come with the server's answer. */
    static void logIn(String email, String password) {
        // Fills both fields, taps login and waits until the screen finishes, so the session exists
        // before the next screen is built.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        StartTest.type(login, R.id.login_email, email);
        StartTest.type(login, R.id.login_password, password);
        StartTest.click(login, R.id.button_login);
        waitUntil(login::isFinishing);
    }

    /** Taps the action-bar button that shows this icon. */
    static void press(Activity screen, int icon) {
        // Each action view's actionbar_item carries its ActionBar.Action as its tag; the first one
        // whose drawable id equals the icon is clicked.
        ViewGroup actions = screen.findViewById(R.id.actionbar_actions);
        for (int i = 0; i < actions.getChildCount(); i++) {
            View button = actions.getChildAt(i).findViewById(R.id.actionbar_item);
            if (((ActionBar.Action) button.getTag()).getDrawable() == icon) {
                button.performClick();
                return;
            }
        }
        // Reached only when no button matches.
        fail("no action with icon " + icon);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String loadedUrl(WebViewActivity web) {
        // Web screens show their page in the view with id wvTakeSurvey.
        return shadowOf((WebView) web.findViewById(R.id.wvTakeSurvey)).getLastLoadedUrl();
    }

    private static ListView loadedRewards(Rewards rewards) {
        ListView list = rewards.findViewById(R.id.ListView01);
        // Waits until the list holds the four rewards these tests expect.
        waitUntil(() -> list.getAdapter().getCount() == 4);
        return list;
    }

    @Test
    public void rewardsShowsThePointsAndRedeemsAReward() throws Exception {
        logIn("jane.doe@mail.example", "welcome1");
        ActivityController<Rewards> controller = Robolectric.buildActivity(Rewards.class).setup();
        Rewards rewards = controller.get();
        ListView list = loadedRewards(rewards);
        assertEquals("You have 1200 points", text(rewards, R.id.pointTotal));
        // The header carries the stock in parentheses, 20 coffee vouchers here.
        assertEquals("Coffee voucher (20)", rows(list, R.id.rewardHeader).get(0));
        assertEquals("500 points", rows(list, R.id.rewardSubtitle).get(0));

        shadowOf(list).performItemClick(0);
        // Pausing lets the later resume drive Rewards' refresh, as returning from the detail
        // screen would.
        controller.pause();
        RewardDetail detail = next(RewardDetail.class);
        assertEquals("Coffee voucher", text(detail, R.id.detailHeader));
        assertEquals("A voucher for one coffee at any partner cafe.", text(detail, R.id.detailSubtitle).trim());
        detail.findViewById(R.id.redeemButton).performClick();
        waitUntil(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(ShadowToast.showedToast(detail.getString(R.string.reward_redeem_successful)));
        // 1200 minus 500 leaves 700 on the server.
        assertEquals(700, StubServer.member("jane.doe@mail.example").getInt("qPointValue"));

        // The result arrives before resume; the total changes at once, while the list refreshes
        // asynchronously and the stock drops from 20 to 19.
        shadowOf(rewards).receiveResult(detail.getIntent(), Activity.RESULT_OK, null);
        controller.resume();
        assertEquals("You have 700 points", text(rewards, R.id.pointTotal));
        waitUntil(() -> rows(list, R.id.rewardHeader).get(0).equals("Coffee voucher (19)"));
    }

    @Test
    public void aRewardTheMemberCannotAffordIsRefusedWithTheServersMessage() throws Exception {
        // Sam has 40 points, below the 500 the first reward needs.
        logIn("sam.low@mail.example", "welcome2");
        Rewards rewards = Robolectric.buildActivity(Rewards.class).setup().get();
        ListView list = loadedRewards(rewards);
        rows(list, R.id.rewardHeader);
        shadowOf(list).performItemClick(0);
        RewardDetail detail = next(RewardDetail.class);
        detail.findViewById(R.id.redeemButton).performClick();
        // The button is enabled again once the refusal arrives, and the test uses that as its
        // signal to continue.
        waitUntil(() -> detail.findViewById(R.id.redeemButton).isEnabled());
        // The toast carries the server's own message.
        assertEquals("You need 500 points for this reward; you have 40.", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
        assertEquals(40, StubServer.member("sam.low@mail.example").getInt("qPointValue"));
        // Nothing changed on the server: the points stay at 40 and no redemption is recorded.
        assertEquals(0, StubServer.state().getJSONArray("redemptions").length());
    }

    @Test
    public void rewardsActionBarOpensTheMembersBadges() {
        logIn("jane.doe@mail.example", "welcome1");
        press(Robolectric.buildActivity(Rewards.class).setup().get(), R.drawable.badge);
        Badges badges = next(Badges.class);
        ListView list = badges.findViewById(R.id.ListView01);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals(List.of("First survey", "Early bird"), rows(list, R.id.badgeHeader));
    }

    @Test
    public void gamesListsTheLinksAndOpensOneInTheWebView() {
        logIn("jane.doe@mail.example", "welcome1");
        Games games = Robolectric.buildActivity(Games.class).setup().get();
        ListView list = games.findViewById(R.id.lstGameLinks);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals(List.of("Word puzzle", "Memory", "Trivia"), rows(list, R.id.gameLinkHeader));
        assertEquals("Match the pairs", rows(list, R.id.gameLinkSubtitle).get(1));
        shadowOf(list).performItemClick(1);
        // Row 1 is Memory, and its link opens in WebViewActivity.
        assertEquals("http://games.welnebex.example/memory", loadedUrl(next(WebViewActivity.class)));
    }

    /** A build whose "shop_url" string is set. */
    public static class ShopRewards extends Rewards {
        /**
         * Built on first use and then reused, so every getResources call returns the same wrapper.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            // Wraps the real resources so that only shop_url reads this url.
            if (resources == null) resources = withString(super.getResources(), R.string.shop_url, "http://www.apparel-shop.example/");
            return resources;
        }
    }

    @Test
    public void shopActionOpensTheShopWhereOneIsSet() {
        logIn("jane.doe@mail.example", "welcome1");
        // The shop icon is pressed and expected to open the shop url; press fails the test if no
        // such button exists.
        press(Robolectric.buildActivity(ShopRewards.class).setup().get(), R.drawable.shop_icon);
        assertEquals("http://www.apparel-shop.example/", loadedUrl(next(WebViewActivity.class)));
    }

    @Test
    public void storeLocatorOpensThePageOfTheStorePickedOnTheWheel() {
        logIn("jane.doe@mail.example", "welcome1");
        press(Robolectric.buildActivity(Rewards.class).setup().get(), R.drawable.google_map_icon);
        StoreLocator locator = next(StoreLocator.class);
        assertEquals("Choose the closest location", text(locator, R.id.surveyQuestion));
        ViewGroup wheel = locator.findViewById(R.id.wheelView);
        // Child 3 of the wheel is Miami; clicking it selects that store.
        assertEquals("Miami", ((TextView) wheel.getChildAt(3)).getText().toString());
        wheel.getChildAt(3).performClick();
        // The next arrow opens the selected store's page, titled with its name.
        press(locator, R.drawable.next_arrow);
        WebViewActivity page = next(WebViewActivity.class);
        assertEquals("Miami", text(page, R.id.actionbar_title));
        assertEquals("http://www.apparel-shop.example/stores/miami/", loadedUrl(page));
    }
}
