/*
 * Exercises the profile screens against StubServer, with every test signed in by the @Before
 * method. Helpers build Profiles, find rows by name, open the screen a row starts for a result,
 * and step EditProfile forward with the action bar's first action and back with its home button.
 * Other helpers read what the server stored for the signed-in member. Because each screen is built
 * on its own, results are handed to Profiles by hand with receiveResult. Tests cover a single
 * edit, the eight-page update request, empty and back-navigation cases, Arabic display, and the
 * offline path, where edits and surveys wait on storage until the network returns.
 */
package net.welnebex.android.ui.profile;

import static net.welnebex.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.StubServer;
import java.util.ArrayList;
import kankan.wheel.widget.WheelView;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.EditProfile;
import net.welnebex.android.ui.Profiles;
import net.welnebex.android.ui.RequestProfileUpdate;
import net.welnebex.android.ui.ScreensTest;
import net.welnebex.android.ui.SelectLanguage;
import net.welnebex.android.ui.Surveys;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.arabic.ArabicUtilities;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Profile tab, the one-time update request, each profile editor and the offline path, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The signed-in member's email, used to look up that member's record on StubServer.
     */
    private static final String JANE = "jane.doe@mail.example";

    @Before
    public void server() {
        StubServer.start();
        ScreensTest.signIn();
    }

    private static Profiles profiles() {
        Profiles profiles = Robolectric.buildActivity(Profiles.class).setup().get();
        // The Nickname row appearing is taken as the sign that the list has loaded.
        waitUntil(() -> row(profiles, "Nickname") >= 0);
        return profiles;
    }

    private static ListView list(Profiles profiles) {
        return profiles.findViewById(R.id.lstAccount);
    }

    private static int row(Profiles profiles, String name) {
        ListView list = list(profiles);
        // Returns the first row whose profile name matches exactly, or -1 when none does.
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(((Profile) list.getItemAtPosition(i)).getName())) return i;
        return -1;
    }

    private static String value(Profiles profiles, String name) {
        // Precondition: a row with this name is present, since row gives -1 otherwise.
        return ((Profile) list(profiles).getItemAtPosition(row(profiles, name))).getDisplayValue();
    }

    /** Taps a row and opens the screen it starts for a result. */
    private static <T extends Activity> T open(Profiles profiles, String name, Class<T> screen) {
        shadowOf(list(profiles)).performItemClick(row(profiles, name));
        // The row starts its screen for a result, so the intent is taken from the for-result
        // record rather than the plain started-activity one.
        return Robolectric.buildActivity(screen, shadowOf(profiles).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Home's one-time request: "update now" opens EditProfile on every profile question. */
    private static EditProfile updateNow() {
        RequestProfileUpdate request = Robolectric.buildActivity(RequestProfileUpdate.class).setup().get();
        request.findViewById(R.id.btnUpdProfileNow).performClick();
        // The request finishes after starting the editor, so waiting for that ensures the started
        // intent has been recorded before it is read.
        waitUntil(request::isFinishing);
        return Robolectric.buildActivity(EditProfile.class, shadowOf(request).getNextStartedActivity()).setup().get();
    }

    private static void next(Activity screen) {
        ((ViewGroup) screen.findViewById(R.id.actionbar_actions)).getChildAt(0).findViewById(R.id.actionbar_item).performClick();
    }

    private static void back(Activity screen) {
        screen.findViewById(R.id.actionbar_home_btn).performClick();
    }

    private static void submit(EditProfile edit) {
        next(edit);
        // The editor finishes on submit, and RESULT_OK is required so a failed save fails the test
        // here.
        waitUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Searches the whole decor view so ids outside the content view, such as the action bar
        // title, are found.
        return text(screen.getWindow().getDecorView(), id);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static JSONObject stored() {
        // The member's profile answers keyed by profile id as a string, for example "501" for the
        // nickname edited below.
        return StubServer.member(JANE).optJSONObject("profile");
    }

    private static void network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) WelneBex.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null means no active network, which is how the offline tests go offline; passing back
        // the saved info restores it.
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    @Test
    public void aRowIsEditedAndTheListShowsTheSavedValue() throws Exception {
        Profiles profiles = profiles();
        // A multiple-choice value shows its choices joined by semicolons.
        assertEquals("Reading;Travel", value(profiles, "Hobbies"));
        assertEquals(profiles.getString(R.string.no_pending_offline_surveys), value(profiles, "Offline surveys"));
        EditProfile edit = open(profiles, "Nickname", EditProfile.class);
        assertEquals("Profile 1 of 1", text(edit, R.id.actionbar_title));
        assertEquals("JD", text(edit, R.id.editContent));
        type(edit, R.id.editContent, "Jay");
        submit(edit);
        assertEquals("Jay", stored().getString("501"));
        // The list shows the saved value only after the result reaches Profiles.
        shadowOf(profiles).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        waitUntil(() -> "Jay".equals(value(profiles, "Nickname")));
    }

    @Test
    public void theUpdateRequestWalksEachEditorAndTheLastPageSubmits() throws Exception {
        RequestProfileUpdate later = Robolectric.buildActivity(RequestProfileUpdate.class).setup().get();
        // Back alone does not dismiss the request; only the later button does.
        later.onBackPressed();
        assertFalse(later.isFinishing());
        later.findViewById(R.id.btnUpdProfileLater).performClick();
        assertTrue(later.isFinishing());

        EditProfile edit = updateNow();
        type(edit, R.id.editContent, "Jay");
        next(edit);
        WheelView gender = edit.findViewById(R.id.wheelView);
        assertEquals(1, gender.getCurrentItem()); // Female, after the "please select" row
        // Index 2 ends up stored as Male in the second slot checked at the end.
        gender.setCurrentItem(2);
        next(edit);
        ListView hobbies = edit.findViewById(R.id.mprofileListView);
        // Two hobbies start checked. The two taps toggle the first two rows, and the outcome is
        // checked at the end as Sports;Travel.
        assertEquals(2, hobbies.getCheckedItemCount());
        shadowOf(hobbies).performItemClick(0);
        shadowOf(hobbies).performItemClick(1);
        next(edit);
        ((DatePicker) edit.findViewById(R.id.datePicker)).updateDate(2001, 2, 15);
        // DatePicker months count from zero, so month 2 is March and the date is stored as
        // 2001-03-15.
        next(edit);
        type(edit, R.id.mlcommentEdit, "By bus\nand train");
        next(edit);
        // Going back one page must keep the multiline answer, newline included.
        back(edit);
        assertEquals("By bus\nand train", text(edit, R.id.mlcommentEdit));
        next(edit);
        type(edit, R.id.editContent, "Oakland");
        next(edit);
        type(edit, R.id.editContent, "K1A 0B1");
        next(edit);
        assertEquals("Profile 8 of 8", text(edit, R.id.actionbar_title));
        EditText household = edit.findViewById(R.id.editContent);
        // The last page, household size, uses a number keyboard.
        assertEquals(InputType.TYPE_CLASS_NUMBER, household.getInputType());
        household.setText("4");
        submit(edit);

        StringBuilder values = new StringBuilder();
        // Collects the answers for ids 501 to 508 in page order, each followed by a bar, for
        // example Jay| for 501 and 4| for 508.
        for (int id = 501; id <= 508; id++) values.append(stored().getString("" + id)).append('|');
        assertEquals("Jay|Male|Sports;Travel|2001-03-15|By bus\nand train|Oakland|K1A 0B1|4|", values.toString());
    }

    @Test
    public void anEmptyProfileListOpensAndNextLeavesItOpen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditProfile.class)
                .putExtra("profiles", WelneBex.setIntentParameter(new ArrayList<Profile>()));
        EditProfile edit = Robolectric.buildActivity(EditProfile.class, intent).setup().get();
        next(edit);
        // With no pages there is nothing to submit, so next must not close the screen.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aSavedDateReopensOnTheSameDay() {
        EditProfile edit = updateNow();
        next(edit);
        next(edit);
        next(edit);
        DatePicker date = edit.findViewById(R.id.datePicker);
        // Zero-based month 4 is May, which matches the saved date of birth 1990-05-17 checked in
        // the offline test.
        assertEquals("1990-4-17", date.getYear() + "-" + date.getMonth() + "-" + date.getDayOfMonth());
        date.updateDate(2001, 2, 15);
        next(edit);
        back(edit);
        // The picker is looked up again after moving on and back, and it must show the date chosen
        // rather than the saved one.
        date = edit.findViewById(R.id.datePicker);
        assertEquals("2001-2-15", date.getYear() + "-" + date.getMonth() + "-" + date.getDayOfMonth());
    }

    @Test
    public void aMultipleChoiceLeftEmptyReopensEmpty() {
        EditProfile edit = updateNow();
        next(edit);
        next(edit);
        ListView hobbies = edit.findViewById(R.id.mprofileListView);
        shadowOf(hobbies).performItemClick(0);
        shadowOf(hobbies).performItemClick(3);
        next(edit);
        back(edit);
        // The taps leave the choice with no row checked, and coming back must not restore the
        // earlier selection.
        assertEquals(0, ((ListView) edit.findViewById(R.id.mprofileListView)).getCheckedItemCount());
    }

    @Test
    public void choosingArabicShowsArabicRowsRightToLeft() throws Exception {
        // Set before Profiles loads so the first-name row carries Arabic text.
        WelneBex.UM.getCurrentUser().setFirstName("سارة");
        SelectLanguage language = open(profiles(), "Language", SelectLanguage.class);
        shadowOf((ListView) language.findViewById(R.id.languageListView)).performItemClick(0); // Arabic
        next(language);
        waitUntil(language::isFinishing);
        // The choice is saved on the member's server record before the language screen finishes.
        assertEquals(10, StubServer.member(JANE).getInt("defaultLanguage"));

        // A fresh Profiles picks up the new language.
        Profiles profiles = profiles();
        // getView is called directly to inspect the row layout the adapter picks for this row.
        View first = list(profiles).getAdapter().getView(row(profiles, "First name"), null, list(profiles));
        assertEquals(R.id.list_item_rtl, first.getId());
        // The name is shown reshaped by ArabicUtilities, so it differs from the raw string.
        assertEquals(ArabicUtilities.reshape("سارة"), text(first, R.id.profileSubtitle));
        assertNotEquals("سارة", text(first, R.id.profileSubtitle));
    }

    @Test
    public void offlineTheSavedCopyIsShownAndTheQueueIsSentFromTheOfflineRow() throws Exception {
        profiles(); // online: the copy is saved
        Robolectric.buildActivity(Surveys.class).setup();
        // Waits until Surveys has written its copy of the surveys to storage before the test goes
        // offline.
        waitUntil(() -> SDCardUtils.getFile(WelneBex.getContext(), "GET_JSON_DIR", "surveyanalytics.welnebex.surveys").exists());
        // a survey answered offline waits in the queue
        SDCardUtils.saveToSdcard(WelneBex.getContext(), "{\"panelMemberID\":1001,\"surveyID\":9,\"responses\":[]}",
                "SUBMIT_JSON_DIR", "surveyanalytics.welnebex.submit_9");
        // The online network info is kept so it can be restored later.
        NetworkInfo online = ((ConnectivityManager) WelneBex.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network(null);

        Profiles profiles = profiles();
        EditProfile edit = open(profiles, "Date of birth", EditProfile.class);
        ((DatePicker) edit.findViewById(R.id.datePicker)).updateDate(2001, 2, 15);
        submit(edit);
        // While offline the server still holds the old date, because the edit is only queued.
        assertEquals("1990-05-17", stored().getString("504"));
        shadowOf(profiles).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        // The list still shows the edited value.
        waitUntil(() -> "2001-03-15".equals(value(profiles, "Date of birth")));

        // The network is back before the offline row is opened, so the queue can be sent.
        network(online);
        EditProfile queue = open(profiles, "Offline surveys", EditProfile.class);
        ListView queued = queue.findViewById(R.id.lstOfflineSurveys);
        // The queued submission for survey 9 is listed by its title.
        assertEquals("Welcome survey", ((Survey) queued.getItemAtPosition(0)).getTitle());
        queue.findViewById(R.id.btnSubmitOfflineSurveys).performClick();
        // Sending the queue also delivers the queued profile edit, so the server's date of birth
        // becomes 2001-03-15.
        waitUntil(() -> "2001-03-15".equals(stored().optString("504")));
    }

    @Test
    public void offlineAChoiceLeftUnansweredKeepsTheAnswersAlreadyQueued() throws Exception {
        profiles(); // online: the copy is saved
        network(null);
        Profiles profiles = profiles();
        EditProfile date = open(profiles, "Date of birth", EditProfile.class);
        ((DatePicker) date.findViewById(R.id.datePicker)).updateDate(2001, 2, 15);
        submit(date);
        EditProfile gender = open(profiles, "Gender", EditProfile.class);
        ((WheelView) gender.findViewById(R.id.wheelView)).setCurrentItem(0); // "please select"
        // Gender left on the please-select row is still submitted.
        submit(gender);
        // The queued profile post is read back from storage.
        JSONObject queued = new JSONObject(SDCardUtils.readAsText(WelneBex.getContext(), "SUBMIT_JSON_DIR",
                "surveyanalytics.welnebex.postProfile"));
        // Its first response is still the date of birth, id 504, so the unanswered gender did not
        // overwrite what was queued.
        assertEquals(504, queued.getJSONArray("responses").getJSONObject(0).getLong("profileID"));
    }
}
