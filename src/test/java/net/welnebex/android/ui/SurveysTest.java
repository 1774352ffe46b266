/*
 * Robolectric tests of the Surveys tab against StubServer: the available and completed lists,
 * surveys opened in the browser, WebViewActivity or TakeSurvey, section-by-section answering with
 * its branching, pushed surveys, location-based lists and the offline submit queue. The
 * SurveyDriver helpers open the tab, start a survey and move through its sections, and answers
 * flattens a responses array into the "question:answer" string the assertions compare. A survey
 * started for a result never reports back by itself under Robolectric, so tests that need the list
 * to refresh feed the result to Surveys by hand. Several tests reach into survey objects held by
 * the screen or by the server's seeded state and change them before taking the survey.
 */
package net.welnebex.android.ui;

import static net.welnebex.android.TestSupport.waitUntil;
import static net.welnebex.android.ui.survey.SurveyDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import backend.StubServer;
import java.io.File;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.UserLanguage;
import net.welnebex.android.service.C2DMReceiver;
import net.welnebex.android.service.LocationReceiver;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import net.welnebex.android.WelneBex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;
import net.welnebex.android.ui.embee_pay.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Surveys tab: the lists, taking a survey from them, the pushed survey and the offline queue. */
@RunWith(RobolectricTestRunner.class)
public class SurveysTest {
    @Before
    public void server() {
        // JUnit runs this before each test, so the server is up before the Surveys tab loads from
        // it.
        StubServer.start();
    }

    static String group(Surveys s, int g) {
        ExpandableListView list = list(s);
        // The header view is asked of the adapter directly, so it can be read without a layout
        // pass; group 0 holds the available surveys and group 1 the completed ones.
        return ((TextView) list.getExpandableListAdapter().getGroupView(g, false, null, list)
                .findViewById(R.id.surveyGroup)).getText().toString();
    }

    @Test
    public void listsAvailableAndCompletedSurveysAndOpensTheirPages() {
        Surveys surveys = openSurveys();
        // The headers carry the counts: six surveys available, one completed.
        assertEquals("Available surveys (6)", group(surveys, 0));
        assertEquals("Completed surveys (1)", group(surveys, 1));

        // Tapping completed survey 9 opens its report in the browser through ACTION_VIEW rather
        // than retaking it.
        tapSurvey(surveys, 1, 9);
        Intent report = shadowOf(surveys).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, report.getAction());
        assertEquals("http://www.surveyhost.example/a/report?id=9", report.getDataString());

        // The footer for the member's primary panel only shows once the panel has loaded.
        waitUntil(() -> surveys.findViewById(R.id.primaryPanelFooter).isShown());
        surveys.findViewById(R.id.primaryPanelFooter).performClick();
        assertEquals(PanelDetail.class.getName(), shadowOf(surveys).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSurveyWithASectionTheAppCannotShowIsTakenOnItsWebPage() {
        Surveys surveys = openSurveys();
        // Survey 10 holds a section the app cannot show, so it opens in WebViewActivity on its
        // TakeSurvey web page instead.
        tapSurvey(surveys, 0, 10);
        Intent web = shadowOf(surveys).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.surveyhost.example/a/TakeSurvey?id=10", web.getStringExtra("url"));
    }

    @Test
    public void takesASurveySectionBySectionFollowingItsLogicAndSubmitsIt() {
        Surveys surveys = openSurveys();
        tapSurvey(surveys, 0, 11);
        // TakeSurvey is started for a result, which later moves the survey from available to
        // completed.
        Intent started = shadowOf(surveys).getNextStartedActivityForResult().intent;
        TakeSurvey t = open(started);
        assertEquals("Question 1 of 5", title(t));
        next(t);
        assertEquals("Question 2 of 5", title(t));
        next(t); // required and nothing picked
        assertEquals("Please answer this section.", ShadowToast.getTextOfLatestToast());
        assertEquals("Question 2 of 5", title(t));
        tap(t, "Weekly");
        next(t);
        // Leaving section 2 sends the answers so far once through submitPartial.
        waitUntil(() -> StubServer.calls("submitPartial").length() == 1);
        assertEquals("111:11102", answers(StubServer.calls("submitPartial").optJSONObject(0).optJSONArray("responses")));

        // two of the five picked: within the section's maximum of four
        ListView items = shown(t).findViewById(R.id.answerListView);
        shadowOf(items).performItemClick(0);
        shadowOf(items).performItemClick(1);
        next(t);
        assertEquals("Question 4 of 5", title(t)); // shown: "Weekly" was picked
        back(t);
        assertEquals("Question 3 of 5", title(t));
        next(t);
        ((EditText) shown(t).findViewById(R.id.commentEdit)).setText("Faster delivery");
        next(t);
        ((SeekBar) shown(t).findViewById(R.id.npsSeekBar)).setProgress(80);
        // Section 4 is included because "Weekly" was picked, so all five sections appear in the
        // submitted answers.
        assertEquals("111:11102 112:11201 112:11202 113:Faster delivery 114:11409", answers(submit(t)));

        // The result is delivered by hand so that Surveys reloads its lists.
        shadowOf(surveys).receiveResult(started, Activity.RESULT_OK, null);
        waitUntil(() -> group(surveys, 1).equals("Completed surveys (2)"));
        assertEquals("Available surveys (5)", group(surveys, 0));
        // After the submit the member's point total reads 1250.
        assertEquals(1250, WelneBex.UM.getCurrentUser().getCurrentQPoint());
    }

    @Test
    public void aBranchToNoSectionEndsTheSurveyAtOnce() {
        TakeSurvey t = take(openSurveys(), 11);
        next(t);
        tap(t, "Weekly");
        next(t);
        shadowOf((ListView) shown(t).findViewById(R.id.answerListView)).performItemClick(4); // None of these
        next(t);
        waitUntil(t::isFinishing);
        // Once the branch leads to no section, the whole survey goes out through "submit" with
        // terminate set to 1 and custom1 "mobile".
        JSONObject sent = StubServer.calls("submit").optJSONObject(0);
        assertEquals("111:11102 112:11205", answers(sent.optJSONArray("responses")));
        assertEquals(1, sent.optJSONObject("responseSet").optInt("terminate"));
        assertEquals("mobile", sent.optJSONObject("responseSet").optString("custom1"));
    }

    @Test
    public void aSectionSentWithoutQuestionsLeavesTheNextSectionsLogicWorking() throws Exception {
        ScreensTest.signIn();
        WelneBex.UM.getCurrentUser().setDefaultLanguage(UserLanguage.getLangFrom(10)); // Arabic
        // Survey 11 is copied from the server's seeded data and edited there, so the server itself
        // keeps its welcome section.
        JSONArray seeded = StubServer.state().getJSONArray("surveys");
        JSONObject json = null;
        for (int i = 0; i < seeded.length(); i++)
            if (seeded.getJSONObject(i).getLong("id") == 11) json = seeded.getJSONObject(i);
        json.getJSONArray("sections").getJSONObject(0).remove("questions"); // the welcome text
        Survey survey = new Survey();
        survey.fromJSON(json.toString(), null);
        // The survey travels the way Surveys sends it: as the key returned by setIntentParameter
        // in the "survey" extra.
        TakeSurvey t = open(new Intent(RuntimeEnvironment.getApplication(), TakeSurvey.class)
                .putExtra("survey", WelneBex.setIntentParameter(survey)));
        next(t);
        tap(t, "Weekly");
        next(t);
        // Reaching question 3 shows that the branch after section 2 still finds its target once
        // section 1 has no questions.
        assertEquals("Question 3 of 5", title(t));
    }

    @Test
    public void aSurveyWhoseWelcomeSectionHasNoQuestionsIsSubmittedWithItsAnswers() throws Exception {
        Surveys surveys = openSurveys();
        ExpandableListAdapter a = list(surveys).getExpandableListAdapter();
        for (int c = 0; c < a.getChildrenCount(0); c++)
            if (((Survey) a.getChild(0, c)).getSurveyID() == 11) ((Survey) a.getChild(0, c)).getSections().get(0).setQuestions(null);
        TakeSurvey t = take(surveys, 11);
        next(t);
        tap(t, "Monthly");
        next(t);
        shadowOf((ListView) shown(t).findViewById(R.id.answerListView)).performItemClick(0);
        next(t);
        ((SeekBar) shown(t).findViewById(R.id.npsSeekBar)).setProgress(90);
        assertEquals("111:11103 112:11201 114:11410", answers(submit(t)));
        // The submit still goes through: the server's point total for Jane reads 1250 afterwards.
        assertEquals(1250, StubServer.member("jane.doe@mail.example").getInt("qPointValue"));
    }

    @Test
    public void aDiscreteChoiceAnswerWithItsLevelsTravelsInAnIntent() {
        ExpandableListAdapter a = list(openSurveys()).getExpandableListAdapter();
        Survey phones = null;
        for (int c = 0; c < a.getChildrenCount(0); c++)
            if (((Survey) a.getChild(0, c)).getSurveyID() == 12) phones = (Survey) a.getChild(0, c);
        // findSectionIndex looks the section up by its id, 128, and the first answer of its first
        // question is taken.
        Answer phoneA = phones.getSections().get(phones.findSectionIndex(128)).getQuestions().get(0).getAnswers().get(0);
        Parcel p = Parcel.obtain();
        // Writing the intent to a Parcel and reading it back forces the answer through
        // serialization, so the check covers the levels of a copy and not the same object.
        new Intent().putExtra("answer", phoneA).writeToParcel(p, 0);
        p.setDataPosition(0);
        Answer copy = (Answer) Intent.CREATOR.createFromParcel(p).getSerializableExtra("answer");
        assertEquals("$199", copy.getLevels().get(0).getLevelText());
    }

    @Test
    public void nearbyListsTheSurveysAroundTheMember() {
        ScreensTest.signIn();
        LocationReceiver.stopService(); // the listener an earlier screen left
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Surveys near = Robolectric.buildActivity(Surveys.class, new Intent(RuntimeEnvironment.getApplication(), Surveys.class)
                .putExtra(Surveys.SURVEYS_ARE_LOCALIZED, true)).setup().get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.7755);
        here.setLongitude(-122.4180);
        // The simulated fix goes to the listener the screen registered; the list is filled only
        // after it arrives.
        shadowOf(lm).simulateLocation(here);
        waitUntil(() -> list(near).getExpandableListAdapter() != null);
        assertEquals("Available surveys (1)", group(near, 0));
        // With the member at this spot exactly one survey is nearby, survey 16.
        assertEquals(16, ((Survey) list(near).getExpandableListAdapter().getChild(0, 0)).getSurveyID());
    }

    @Test
    public void aSubmitWithoutAFixLeavesNoLocationListenerOnceTheSurveyCloses() {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Surveys surveys = openSurveys();
        tapSurvey(surveys, 0, 16);
        // The controller is kept so the screen can be taken through pause, stop and destroy later.
        ActivityController<TakeSurvey> c = Robolectric.buildActivity(TakeSurvey.class,
                shadowOf(surveys).getNextStartedActivityForResult().intent).setup();
        TakeSurvey t = c.get();
        idle();
        tap(t, "Bus");
        next(t);
        tap(t, "Good");
        next(t);
        tap(t, "Bad");
        submit(t); // no fix comes: the submit gives up waiting for one
        // Destroying the screen must remove any location listener the submit left behind.
        c.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aCachedEditorStartsTheNextSectionAfreshAndABranchedOverRankingStillSubmits() {
        TakeSurvey t = take(openSurveys(), 16);
        tap(t, "Bus");
        next(t);
        tap(t, "Good");
        next(t);
        next(t); // the second smiley section, nothing picked there yet
        assertEquals("Please answer this section.", ShadowToast.getTextOfLatestToast());
        assertEquals("Question 3 of 6", title(t));
        tap(t, "Bad"); // ends the survey before the ranking
        assertEquals("161:16103 162:16202 163:16301", answers(submit(t)));
    }

    @Test
    public void aPushedSurveyOpensInTakeSurvey() {
        Surveys surveys = openSurveys();
        Survey pushed = new Survey();
        pushed.setSurveyID(13);
        // With the Surveys screen open, a pushed survey is shown as a dialog.
        surveys.surveyNotification("A new survey for you", "New survey", pushed);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent finds = shadowOf(surveys).getNextStartedActivity();
        // Accepting starts another Surveys screen carrying survey id 13; that screen starts
        // TakeSurvey and finishes.
        assertEquals(13, finds.getLongExtra(Surveys.EXTRA_SURVEY_ID, 0));
        Surveys finder = Robolectric.buildActivity(Surveys.class, finds).setup().get();
        waitUntil(finder::isFinishing);
        TakeSurvey t = open(shadowOf(finder).getNextStartedActivityForResult().intent);
        assertEquals("Question 1 of 8", title(t));

        // with no screen open, the push becomes a notification that opens the same way
        C2DMReceiver.setLastActivity(null);
        // The "su" field of the "aps" payload carries the survey id, here 14.
        new C2DMReceiver().onMessage(surveys, new Intent().putExtra("aps",
                "{\"su\": 14, \"alert\": {\"action-loc-key\": \"New survey\", \"body\": \"Show and tell\"}}"));
        NotificationManager nm = surveys.getSystemService(NotificationManager.class);
        // The saved intent of the notification's PendingIntent is the one a tap would start.
        Intent opens = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Surveys.class.getName(), opens.getComponent().getClassName());
        assertEquals(14, opens.getLongExtra(Surveys.EXTRA_SURVEY_ID, 0));
    }

    @Test
    public void offlineTheSavedListIsShownAndASubmitWaitsForTheNetwork() {
        Surveys surveys = openSurveys(); // online, so the list is saved
        ConnectivityManager cm = surveys.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network makes the screens treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        tapSurvey(surveys, 0, 16);
        Intent started = shadowOf(surveys).getNextStartedActivityForResult().intent;
        TakeSurvey t = open(started);
        tap(t, "Bus");
        next(t);
        tap(t, "Good");
        next(t);
        tap(t, "Bad");
        next(t);
        waitUntil(t::isFinishing);
        // Even offline TakeSurvey finishes with RESULT_OK, leaving its answers in the submit queue
        // directory.
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        File queue = SDCardUtils.getFile(surveys, "SUBMIT_JSON_DIR", "");
        assertEquals(1, queue.list().length);
        shadowOf(surveys).receiveResult(started, Activity.RESULT_OK, null);
        waitUntil(() -> group(surveys, 1).equals("Completed surveys (2)"));
        // The survey already counts as completed on the device, yet nothing has reached the
        // server.
        assertEquals(0, StubServer.calls("submit").length());

        shadowOf(cm).setActiveNetworkInfo(online);
        // The connectivity broadcast sets off the queued submit; its file is gone once the server
        // has taken it.
        surveys.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> queue.list().length == 0);
        assertEquals("161:16103 162:16202 163:16301", answers(StubServer.calls("submit").optJSONObject(0).optJSONArray("responses")));
    }
}
