/*
 * Runs the news list and detail pages, the epub book viewer and its cache, the IdeaScale web page,
 * and the two RSS tasks against StubServer. Screens are built directly, mostly after
 * ScreensTest.signIn. Asynchronous tasks report through callbacks that store into result, which
 * waitUntil polls. Two helpers support the tests: title reads a screen's action-bar title, and
 * fling feeds synthetic swipes to a screen.
 */
package net.welnebex.android.ui;

import static net.welnebex.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import backend.StubServer;

import java.time.Duration;
import java.util.List;

import database_helpers.DbBookCache;

import net.welnebex.android.model.EpubBook;
import net.welnebex.android.model.RSS;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.model.RssItem;
import net.welnebex.android.service.GetRSS;
import net.welnebex.android.service.GetRssFeedsTask;
import net.welnebex.android.service.LoginTask;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.android.ui.widgets.RssExpandableListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** News, the book, the IdeaScale page and the feed helpers, against the backend replacement (their tabs are licence-gated, so the screens start directly). */
@RunWith(RobolectricTestRunner.class)
public class NewsBookTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so this starts out null every time and waitUntil
     * can treat non-null as done.
     */
    private Object result;

    @Before
    public void setUp() {
        StubServer.start();
    }

    private static String title(Activity a, int actionBarId) {
        // The action bar's id differs between screens (actionbar, epubViewerActionbar), so the
        // caller passes it in.
        return ((TextView) a.findViewById(actionBarId).findViewById(R.id.actionbar_title)).getText().toString();
    }

    private static void fling(Activity a, float fromX, float toX) {
        // Down, move to the midpoint, then up, 10 ms apart at y 300; for 400 to 100 the move is at
        // x 250, a leftward swipe.
        long t = SystemClock.uptimeMillis();
        a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        a.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        a.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void newsListsTheItemsAndTheDetailFlingsBetweenTheirPages() {
        ScreensTest.signIn();
        RssModule news = Robolectric.buildActivity(RssModule.class).setup().get();
        ListView list = news.findViewById(R.id.lstRssItems);
        // The adapter is set only once the feed has arrived.
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(List.of("New rewards this month", "Surveys near you", "Thank you"), ScreensTest.rows(list, R.id.txtRssItemTitle));
        assertEquals("Four new rewards are waiting for you.", ScreensTest.rows(list, R.id.txtRssItemDesc).get(0));
        assertEquals("Posted by: Jane from support", ScreensTest.rows(list, R.id.txtRssItemInfo).get(2));

        shadowOf(list).performItemClick(1);
        // Clicking item 1 started RssDetail; here it is built from that intent.
        RssDetail detail = Robolectric.buildActivity(RssDetail.class, ScreensTest.nextStarted()).setup().get();
        ViewFlipper pages = detail.findViewById(R.id.rootFlipper);
        // One page per item, opened on the clicked item.
        assertEquals(3, pages.getChildCount());
        assertEquals(1, pages.getDisplayedChild());
        assertEquals("Surveys near you", title(detail, R.id.actionbar));
        ViewGroup page = (ViewGroup) pages.getChildAt(1);
        // The page's web view is its last child.
        WebView web = (WebView) page.getChildAt(page.getChildCount() - 1);
        assertEquals("http://www.welnebex.example/news/2.html", shadowOf(web).getLastLoadedUrl());

        // A leftward swipe moves to the next page, and the title follows.
        fling(detail, 400, 100);
        assertEquals(2, pages.getDisplayedChild());
        assertEquals("Thank you", title(detail, R.id.actionbar));
        // Two rightward swipes go from page 2 back to page 0.
        fling(detail, 100, 400);
        fling(detail, 100, 400);
        assertEquals("New rewards this month", title(detail, R.id.actionbar));
    }

    @Test
    public void theBookIsDownloadedCachedAndReopenedAtTheSavedPosition() {
        ScreensTest.signIn();
        // The controller is kept so the viewer can be paused, stopped and destroyed, which is when
        // it saves the scroll position.
        ActivityController<EpubViewer> first = Robolectric.buildActivity(EpubViewer.class).setup();
        WebView view = first.get().findViewById(R.id.epubView);
        // The book's HTML is loaded with loadDataWithBaseURL, so a non-null last load means it is
        // showing.
        waitUntil(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        assertEquals("The Panel Member's Guide", title(first.get(), R.id.epubViewerActionbar));
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("<h1>Taking surveys</h1>"));
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("Finish 100% of a survey"));
        view.scrollTo(0, 240);
        first.pause().stop().destroy();
        String url = "http://www.welnebex.example/book/guide.epub";
        // The cache row for the book's url now holds the scroll position, 240.
        assertEquals(240, EpubBook.getBook(new DbBookCache(context).getReadableDatabase(), url).getScrollY());

        ActivityController<EpubViewer> again = Robolectric.buildActivity(EpubViewer.class).setup();
        WebView view2 = again.get().findViewById(R.id.epubView);
        waitUntil(() -> shadowOf(view2).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(view2).getLastLoadDataWithBaseURL().data.contains("<h1>Taking surveys</h1>"));
        // Restoring waits for page progress to reach 100 and then a delay; the test reports 100
        // and idles the main looper for 100 ms.
        shadowOf(view2).getWebChromeClient().onProgressChanged(view2, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(240, view2.getScrollY());
    }

    @Test
    public void savingTheDownloadedBookFreesTheCacheOfAnOlderOneOverTheLimit() {
        ScreensTest.signIn();
        // An older 20 MiB book is written straight into the cache table, with an earlier savedOn.
        ContentValues old = new ContentValues();
        old.put("url", "http://www.welnebex.example/book/old.epub");
        old.put("html", "<p>old</p>");
        old.put("savedOn", "2020-01-01 00:00:00");
        old.put("size", 20 * 1024 * 1024);
        new DbBookCache(context).getWritableDatabase().insert("TblBookCache", null, old);

        WebView view = Robolectric.buildActivity(EpubViewer.class).setup().get().findViewById(R.id.epubView);
        waitUntil(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
        SQLiteDatabase db = new DbBookCache(context).getReadableDatabase();
        // Saving the guide removed the older entry and kept the new one.
        assertNull(EpubBook.getBook(db, "http://www.welnebex.example/book/old.epub"));
        assertNotNull(EpubBook.getBook(db, "http://www.welnebex.example/book/guide.epub"));
    }

    @Test
    public void ideaScaleShowsTheMembersTokenPageAndDoneClosesAWebPage() throws Exception {
        User jane = new User();
        jane.setEmail("jane.doe@mail.example");
        jane.setPassword("welcome1");
        // Logs in with LoginTask so the server's member record, including IdeaScaleTokenUrl, is
        // available.
        new LoginTask(context, (s, u, e) -> result = u).execute(jane);
        waitUntil(() -> result != null);

        Intent tab = new Intent(context, WebViewActivity.class).putExtra("url", Home.IDEASCALE_URL_DUMMY)
                .putExtra("EXTRA_SHOW_DONE_BTN", false).putExtra("Extra_Title", "IdeaScale");
        WebViewActivity ideas = Robolectric.buildActivity(WebViewActivity.class, tab).setup().get();
        // The screen loads the member's token url, not the url it was passed.
        assertEquals(StubServer.member("jane.doe@mail.example").getString("IdeaScaleTokenUrl"),
                shadowOf((WebView) ideas.findViewById(R.id.wvTakeSurvey)).getLastLoadedUrl());
        assertEquals("IdeaScale", title(ideas, R.id.actionbar));
        ViewGroup actions = ideas.findViewById(R.id.actionbar_actions);
        // With EXTRA_SHOW_DONE_BTN false, the action bar has no buttons.
        assertEquals(0, actions.getChildCount());

        // Without that extra, the first action is Done, and clicking it finishes the page.
        Intent page = new Intent(context, WebViewActivity.class).putExtra("url", Home.IDEASCALE_URL_DUMMY);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        ((ViewGroup) web.findViewById(R.id.actionbar_actions)).getChildAt(0).findViewById(R.id.actionbar_item).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void getRssTurnsTheFeedIntoHtml() {
        User user = ScreensTest.signIn();
        new GetRSS(context, (s, rss, e) -> result = rss).execute(user);
        waitUntil(() -> result != null);
        // GetRSS renders the feed items as HTML, keeping links and inline markup from the
        // descriptions.
        String html = ((RSS) result).getHtml();
        assertTrue(html, html.contains("<h1>WelneBex News</h1>"));
        assertTrue(html, html.contains("<a href=\"http://www.welnebex.example/news/2.html\">Surveys near you</a>"));
        assertTrue(html, html.contains("Turn on location to see surveys <i>around town</i>."));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theExpandableListShowsEachItemWithItsDetails() {
        User user = ScreensTest.signIn();
        new GetRssFeedsTask(context, (s, items, e) -> result = items).execute(user);
        waitUntil(() -> result != null);
        ExpandableListView list = new ExpandableListView(context);
        RssExpandableListAdapter adapter = new RssExpandableListAdapter(context, (List<RssItem>) result);
        assertEquals(3, adapter.getGroupCount());
        // Group 2 is the third item.
        ViewGroup group = (ViewGroup) adapter.getGroupView(2, false, null, list);
        assertEquals("Thank you", ((TextView) group.findViewById(R.id.row_name)).getText().toString());
        // Child 0 of group 0 holds the first item's description and author.
        ViewGroup child = (ViewGroup) adapter.getChildView(0, 0, true, null, list);
        assertEquals("Four new rewards are waiting for you.",
                ((TextView) child.findViewById(R.id.txtRssDetail)).getText().toString().trim());
        assertEquals("Author: Panel team", ((TextView) child.findViewById(R.id.txtAuthor)).getText().toString());
    }
}
