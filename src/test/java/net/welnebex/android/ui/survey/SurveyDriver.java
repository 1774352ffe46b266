package net.welnebex.android.ui.survey;

import static net.welnebex.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import backend.StubServer;
import java.time.Duration;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.ScreensTest;
import net.welnebex.android.ui.Surveys;
import net.welnebex.android.ui.TakeSurvey;
import net.welnebex.android.ui.embee_pay.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Drives the Surveys list and TakeSurvey as a member does: taps rows, views and the action bar. */
public final class SurveyDriver {
    private SurveyDriver() {}

    /** Jane signed in, the Surveys tab open and its list loaded. */
    public static Surveys openSurveys() {
        ScreensTest.signIn();
        Surveys surveys = Robolectric.buildActivity(Surveys.class).setup().get();
        waitUntil(() -> list(surveys).getExpandableListAdapter() != null);
        return surveys;
    }

    public static ExpandableListView list(Surveys surveys) {
        return surveys.findViewById(R.id.ListView01);
    }

    /** Taps the row of a group (0 available, 1 completed) that shows this survey. */
    public static void tapSurvey(Surveys surveys, int group, long surveyId) {
        ExpandableListView list = list(surveys);
        list.expandGroup(group);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        for (int c = 0; c < a.getChildrenCount(group); c++)
            if (((Survey) a.getChild(group, c)).getSurveyID() == surveyId) {
                int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, c));
                list.performItemClick(null, flat, 0);
                return;
            }
        throw new AssertionError("no row for survey " + surveyId);
    }

    /** Taps the survey in the available group and opens the TakeSurvey that the tap started. */
    public static TakeSurvey take(Surveys surveys, long surveyId) {
        tapSurvey(surveys, 0, surveyId);
        Intent started = shadowOf(surveys).getNextStartedActivityForResult().intent;
        return open(started);
    }

    public static TakeSurvey open(Intent intent) {
        TakeSurvey t = Robolectric.buildActivity(TakeSurvey.class, intent).setup().get();
        idle();
        return t;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    public static String title(TakeSurvey t) {
        return ((TextView) t.findViewById(R.id.actionbar_title)).getText().toString();
    }

    public static void next(TakeSurvey t) {
        ViewGroup actions = t.findViewById(R.id.actionbar_actions);
        actions.getChildAt(actions.getChildCount() - 1).findViewById(R.id.actionbar_item).performClick();
        idle();
    }

    public static void back(TakeSurvey t) {
        t.findViewById(R.id.actionbar_home_btn).performClick();
        idle();
    }

    public static View shown(TakeSurvey t) {
        return t.getLastShownView();
    }

    /** The first view under root whose text is exactly this. */
    public static TextView withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** Taps the view showing this text, or the nearest ancestor that takes taps. */
    public static void tap(TakeSurvey t, String text) {
        View v = withText(shown(t), text);
        if (v == null) throw new AssertionError("nothing shows " + text);
        while (!v.hasOnClickListeners() && !(v instanceof android.widget.CompoundButton)) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Next on the last section: the submit reaches the server and TakeSurvey closes with OK. */
    public static JSONArray submit(TakeSurvey t) {
        int before = StubServer.calls("submit").length();
        next(t);
        waitUntil(t::isFinishing);
        assertEquals(TakeSurvey.RESULT_OK, shadowOf(t).getResultCode());
        JSONArray calls = StubServer.calls("submit");
        assertEquals(before + 1, calls.length());
        return calls.optJSONObject(calls.length() - 1).optJSONArray("responses");
    }

    /** "questionID:answerID" or "questionID:text" pairs sent, with ":rank" for ranked answers. */
    public static String answers(JSONArray responses) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < responses.length(); i++) {
            JSONObject r = responses.optJSONObject(i);
            sb.append(sb.length() == 0 ? "" : " ").append(r.optLong("questionID")).append(':');
            if (r.has("text") && !r.has("binaryData")) sb.append(r.optString("text"));
            else if (r.has("date")) sb.append(r.optString("date").substring(0, 10));
            else if (r.has("binaryData")) sb.append(r.optString("binaryData").isEmpty() ? "empty" : "file");
            else sb.append(r.optLong("answerID"));
            if (r.has("rank")) sb.append(':').append(r.optInt("rank"));
        }
        return sb.toString();
    }
}
