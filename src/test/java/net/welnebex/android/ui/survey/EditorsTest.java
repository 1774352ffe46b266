/*
 * Takes surveys 12, 13, 14, 16 and 9 from StubServer through TakeSurvey, answering each kind of
 * section with its own editor and comparing the answers the server received on submit. Most
 * driving comes from SurveyDriver. The helpers here add raw touch events, finding a view in the
 * row that shows a given text, typing into every field with one id in order, and picking from the
 * look-up table's dialogs. Other tests check what survives going back or rebuilding the screen,
 * validation toasts, file answers without storage, a picker that returns nothing, a cancelled
 * photo, and VideoCapture on its own.
 */
package net.welnebex.android.ui.survey;

import static net.welnebex.android.TestSupport.waitUntil;
import static net.welnebex.android.ui.survey.SurveyDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.StubServer;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.ImagePreview;
import net.welnebex.android.ui.Surveys;
import net.welnebex.android.ui.TakeSurvey;
import net.welnebex.android.ui.VideoCapture;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.android.ui.widgets.SpinnerButton;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Each section type answered with its editor, the answers reaching the server on submit. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
    @Before
    public void server() {
        StubServer.start();
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time are the same instant. The event comes from the pool and goes
        // back with recycle after it is dispatched.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The view of this id in the row that shows the text. */
    static View inRow(TakeSurvey t, String text, int id) {
        // Precondition: some ancestor of the view showing the text contains the id. The loop
        // climbs parents until one does, then returns the first match inside it.
        View v = withText(shown(t), text);
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return v.findViewById(id);
    }

    static void type(View root, int id, String... texts) {
        // A one-element array lets the recursive walk move a shared index forward.
        int[] n = {0};
        typeAll(root, id, texts, n);
    }

    private static void typeAll(View v, int id, String[] texts, int[] n) {
        // The walk is depth-first in child order, and each EditText with the id takes the next
        // text, so three editRank fields get 1, 2 and 3 from top to bottom. Children stop being
        // visited once every text is used, so any extra fields keep their text.
        if (v.getId() == id && v instanceof EditText) {
            // Focus moves to the field before its text is set, as when a user types.
            v.requestFocus();
            ((EditText) v).setText(texts[n[0]++]);
        }
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount() && n[0] < texts.length; i++)
                typeAll(((ViewGroup) v).getChildAt(i), id, texts, n);
    }

    static void choose(TakeSurvey t, int level, int item) {
        ((ViewGroup) shown(t).findViewById(R.id.spinHolder)).getChildAt(level).performClick();
        // The level's button opens a list dialog, and the newest dialog is the one it opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(item);
        // Runs pending work so the next level's button reflects this choice.
        idle();
    }

    @Test
    public void choiceEditorsSendTheAnswersPicked() {
        TakeSurvey t = take(openSurveys(), 12);
        tap(t, "Happy"); // smileys
        next(t);
        tap(t, "Yes");
        next(t);
        inRow(t, "Visa", R.id.imgOption).performClick(); // an answer's image opens the preview
        Intent preview = shadowOf(t).getNextStartedActivity();
        // The preview receives the answer's image URL as an extra.
        assertEquals("http://api.pollsite.example/img/card-visa.png", preview.getStringExtra(ImagePreview.EXTRA_IMAGE_URL));
        ImagePreview p = Robolectric.buildActivity(ImagePreview.class, preview).setup().get();
        // The preview's title is the answer's text.
        assertEquals("Visa", ((TextView) p.findViewById(R.id.txtPreviewTitle)).getText().toString());
        tap(t, "Amex"); // images, one
        next(t);
        tap(t, "Sun"); // images, several
        tap(t, "Star");
        next(t);
        ListView grid = shown(t).findViewById(R.id.answerListView); // matrix: a slider per row
        for (int i = 0; i < 3; i++) {
            View bar = grid.getChildAt(i).findViewById(R.id.seekBar);
            // Down and up at the bar's full width move each row's slider to its right end.
            touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth(), 1);
            touch(bar, MotionEvent.ACTION_UP, bar.getWidth(), 1);
        }
        next(t);
        next(t); // the matrix with images is optional
        inRow(t, "Price", R.id.chkMost).performClick(); // max-diff
        inRow(t, "Price", R.id.chkLeast).performClick(); // moves Price from most to least
        next(t);
        // With Price moved to least, no row is marked most, so the page is refused.
        assertEquals("Please answer this section.", ShadowToast.getTextOfLatestToast());
        inRow(t, "Price", R.id.chkMost).performClick();
        inRow(t, "Warranty", R.id.chkLeast).performClick();
        next(t);
        tap(t, "$299"); // discrete choice, page 1 of 2
        next(t);
        // The discrete choice section has two steps, and next moves to step 2 within the same
        // question.
        assertEquals("Step 2 of 2", ((TextView) shown(t).findViewById(R.id.txtCurStep)).getText().toString());
        tap(t, "5 inch");
        next(t);
        choose(t, 0, 1); // look-up table: Canada, then its cities
        choose(t, 1, 0);
        // The submitted answers as answers() renders them, one space-separated entry each, in
        // section order.
        assertEquals("121:12103 122:12201 123:12303 124:12401 124:12403 1251:125104 1252:125204 1253:125304 "
                + "1271:127101 1272:127204 128:12802 128:12804 1291:129102 1292:129203", answers(submit(t)));
    }

    @Test
    public void lookUpLevelsClearedByAChangeAboveAreNotSent() {
        TakeSurvey t = take(openSurveys(), 16);
        tap(t, "Bus");
        next(t);
        tap(t, "Good");
        next(t);
        tap(t, "Good");
        next(t);
        // The three rank fields take 1, 2 and 3 in layout order.
        type(shown(t), R.id.editRank, "1", "2", "3");
        next(t);
        choose(t, 0, 1); // Canada, then Toronto
        choose(t, 1, 0);
        next(t);
        back(t);
        choose(t, 0, 0); // USA clears the city; the section is optional
        next(t); // the optional date is left as it is
        // Only one look-up entry remains in the answers, because the city picked before the change
        // is not sent.
        assertEquals("161:16103 162:16202 163:16302 164:16401:1 164:16402:2 164:16403:3 1651:165101", answers(submit(t)));
    }

    @Test
    public void aSmileyPickedEarlierStillCountsWhenReturningToIt() {
        TakeSurvey t = take(openSurveys(), 12);
        tap(t, "Happy");
        next(t);
        back(t);
        next(t); // nothing tapped again
        // Reaching question 2 shows that the earlier smiley still counts as an answer.
        assertEquals("Question 2 of 9", title(t));
    }

    @Test
    public void textDateContactAndRankingEditorsSendWhatWasEntered() throws Exception {
        TakeSurvey t = take(openSurveys(), 13);
        type(shown(t), R.id.commentEdit, "not-an-email");
        next(t);
        // An invalid email is refused with this toast, and the page stays.
        assertEquals("Input is not a valid Email address.", ShadowToast.getTextOfLatestToast());
        type(shown(t), R.id.commentEdit, "jane@mail.example");
        next(t);
        type(shown(t), R.id.commentEdit, "12.5");
        next(t);
        shown(t).findViewById(R.id.btnStart).performClick(); // timer
        // More than a second passes between start and stop, so the timer answer is 00:01.
        Thread.sleep(1100);
        idle();
        shown(t).findViewById(R.id.btnStart).performClick();
        next(t);
        ((DatePicker) shown(t).findViewById(R.id.datePicker)).updateDate(2021, 4, 20);
        next(t);
        back(t); // the date given stays an answer
        next(t);
        // The contact section's four fields are filled in layout order.
        type(shown(t), R.id.txtAnswer, "Jane", "Doe", "5550100", "jane@mail.example");
        next(t);
        type(shown(t), R.id.editRank, "2", "1", "3");
        next(t);
        ListView drag = shown(t).findViewById(android.R.id.list); // Coffee dragged below Juice
        View first = drag.getChildAt(0), last = drag.getChildAt(2);
        // Pressing the first row, moving to the third row's top and releasing there drags the
        // first item to the bottom.
        touch(drag, MotionEvent.ACTION_DOWN, 10, first.getTop() + 5);
        touch(drag, MotionEvent.ACTION_MOVE, 10, last.getTop() + 5);
        touch(drag, MotionEvent.ACTION_UP, 10, last.getTop() + 5);
        next(t);
        type(shown(t), R.id.editRank, "-10"); // the number typed is checked against the total
        // The negative number is rejected and the field is cleared.
        assertEquals("", ((TextView) shown(t).findViewById(R.id.editRank)).getText().toString());
        type(shown(t), R.id.editRank, "50", "30", "20");
        // The running total shows 50 + 30 + 20 = 100.
        assertEquals("100", ((TextView) shown(t).findViewById(R.id.txtRunningTotal)).getText().toString());
        assertEquals("131:jane@mail.example 132:12.5 133:00:01 134:2021-05-20 1351:Jane 1352:Doe 1353:5550100 "
                + "1354:jane@mail.example 136:13601:2 136:13602:1 136:13603:3 137:13702:0 137:13703:1 137:13701:2 "
                + "138:13801:50 138:13802:30 138:13803:20", answers(submit(t)));
    }

    @Test
    public void contactDetailsGivenEarlierComeBackIntactWhenTheScreenIsRebuilt() throws Exception {
        Surveys surveys = openSurveys();
        tapSurvey(surveys, 0, 13);
        // Built through a controller rather than take, so the screen can be recreated later.
        ActivityController<TakeSurvey> screen = Robolectric.buildActivity(TakeSurvey.class,
                shadowOf(surveys).getNextStartedActivityForResult().intent).setup();
        TakeSurvey t = screen.get();
        idle();
        type(shown(t), R.id.commentEdit, "jane@mail.example");
        next(t);
        type(shown(t), R.id.commentEdit, "12.5");
        next(t);
        shown(t).findViewById(R.id.btnStart).performClick();
        Thread.sleep(1100);
        idle();
        next(t);
        ((DatePicker) shown(t).findViewById(R.id.datePicker)).updateDate(2021, 4, 20);
        next(t);
        type(shown(t), R.id.txtAnswer, "Jane", "Doe", "5550100", "jane@mail.example");
        next(t);
        // Back from the next page to the contact page, so the rebuild happens while the contact
        // fields are shown.
        back(t);
        t = screen.recreate().get(); // the device turned
        idle();
        // The first contact field comes back filled after the rebuild.
        assertEquals("Jane", ((TextView) shown(t).findViewById(R.id.txtAnswer)).getText().toString());
        next(t); // the fields shown count as given
        assertEquals("Question 6 of 8", title(t));
    }

    @Test
    public void anOptionalContactSectionTakesTheFieldsGivenAndEachFieldAKeyboard() {
        User sam = new User(); // Sam has the welcome survey still to take
        sam.setPanelMemberID(1002);
        sam.setEmail("sam.low@mail.example");
        // Sam is saved before Surveys is built, so his surveys are the ones listed.
        WelneBex.UM.saveNewUser(sam);
        Surveys surveys = Robolectric.buildActivity(Surveys.class).setup().get();
        // The expandable list adapter is set once the surveys have loaded.
        waitUntil(() -> list(surveys).getExpandableListAdapter() != null);
        TakeSurvey t = take(surveys, 9);
        tap(t, "A friend");
        next(t);
        // The City field in the optional contact section accepts text input.
        assertTrue(inRow(t, "City: ", R.id.txtAnswer).onCheckIsTextEditor());
        // The first field is left empty and only the second is given, so only that one is sent.
        type(shown(t), R.id.txtAnswer, "", "5550100");
        assertEquals("91:9101 922:5550100", answers(submit(t)));
    }

    @Test
    public void uploadEditorsSendTheFiles() throws Exception {
        // File answers need external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TakeSurvey t = take(openSurveys(), 14);
        File audio = File.createTempFile("breakfast", ".3gp");
        // Three bytes so the picked file is not empty, unlike the one in the play test.
        Files.write(audio.toPath(), new byte[] {1, 2, 3});
        shown(t).findViewById(R.id.btnBrowse).performClick();
        Intent pick = shadowOf(t).getNextStartedActivityForResult().intent;
        // The picker's result carries the file as its data.
        shadowOf(t).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(audio)));
        next(t);
        shown(t).findViewById(R.id.btnCapture).performClick(); // video, recorded by VideoCapture
        Intent capture = shadowOf(t).getNextStartedActivityForResult().intent;
        assertEquals(VideoCapture.class.getName(), capture.getComponent().getClassName());
        // The recorded video comes back as this file's URI.
        shadowOf(t).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(audio)));
        next(t);
        next(t); // the signature is required
        assertEquals("Please answer this section.", ShadowToast.getTextOfLatestToast());
        View pad = shown(t).findViewById(R.id.signatureCanvas);
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 60, 40);
        touch(pad, MotionEvent.ACTION_UP, 60, 40);
        next(t);
        shown(t).findViewById(R.id.btnCapture).performClick(); // photo, written by the camera
        Intent camera = shadowOf(t).getNextStartedActivityForResult().intent;
        // The camera intent names the output file. A 4x4 PNG is written there before the result is
        // delivered, because the camera's result has no data.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(t).receiveResult(camera, Activity.RESULT_OK, null);
        next(t);
        next(t); // any file: optional
        assertEquals("Question 6 of 6", title(t)); // a type the app cannot show
        // Four file answers are sent; the optional any-file page and the sixth question add
        // nothing.
        assertEquals("141:file 142:file 143:file 144:file", answers(submit(t)));
    }

    /** Survey 14 up to its photo: an audio file picked, no video, the signature drawn. */
    private static TakeSurvey pastTheSignature() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TakeSurvey t = take(openSurveys(), 14);
        File audio = File.createTempFile("breakfast", ".3gp");
        Files.write(audio.toPath(), new byte[] {1, 2, 3});
        shown(t).findViewById(R.id.btnBrowse).performClick();
        Intent pick = shadowOf(t).getNextStartedActivityForResult().intent;
        shadowOf(t).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(audio)));
        next(t);
        // The video page is left without a capture.
        next(t);
        View pad = shown(t).findViewById(R.id.signatureCanvas);
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 60, 40);
        touch(pad, MotionEvent.ACTION_UP, 60, 40);
        next(t);
        return t;
    }

    @Test
    public void aFileAnswerSubmittedWithoutStorageReportsItAndStaysOnThePage() throws Exception {
        TakeSurvey t = pastTheSignature();
        // Leaves the photo page and then the optional file page, reaching the last question.
        next(t);
        next(t);
        // Storage goes away just before the last page is submitted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        next(t);
        waitUntil(() -> t.getString(R.string.unable_to_store_response_locally).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("Sd card may not be mounted in device"));
        assertFalse(t.isFinishing());
        // No call reached the server's submit endpoint.
        assertEquals(0, StubServer.calls("submit").length());
    }

    @Test
    public void playAfterThePickerReturnedNoAudioFileDoesNothing() throws Exception {
        TakeSurvey t = take(openSurveys(), 14);
        // An empty file, since no bytes are written.
        File audio = File.createTempFile("breakfast", ".3gp");
        shown(t).findViewById(R.id.btnBrowse).performClick();
        Intent pick = shadowOf(t).getNextStartedActivityForResult().intent;
        shadowOf(t).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(audio)));
        shown(t).findViewById(R.id.btnPlayAudio).performClick();
        // Playback starts for the first picked file.
        waitUntil(t::isAudioStarted);
        shown(t).findViewById(R.id.btnBrowse).performClick();
        pick = shadowOf(t).getNextStartedActivityForResult().intent;
        shadowOf(t).receiveResult(pick, Activity.RESULT_OK, new Intent()); // no file chosen this time
        // Play now does nothing because no file is picked, and the section has no answer.
        shown(t).findViewById(R.id.btnPlayAudio).performClick();
        next(t);
        assertEquals("Please answer this section.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelledPhotoIsNoAnswer() throws Exception {
        TakeSurvey t = pastTheSignature();
        shown(t).findViewById(R.id.btnCapture).performClick();
        Intent camera = shadowOf(t).getNextStartedActivityForResult().intent;
        // A cancelled camera result leaves the photo unanswered.
        shadowOf(t).receiveResult(camera, Activity.RESULT_CANCELED, null);
        next(t);
        next(t);
        assertEquals("Question 6 of 6", title(t));
        // Only the audio and the signature are sent, with no video and no photo.
        assertEquals("141:file 143:file", answers(submit(t)));
    }

    @Test
    public void videoCaptureRecordsUntilTappedAgainAndReturnsTheFile() {
        // A back-facing camera and a high-quality camcorder profile are registered so VideoCapture
        // can set up recording under Robolectric.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        VideoCapture capture = Robolectric.buildActivity(VideoCapture.class).setup().get();
        View button = capture.findViewById(R.id.capture);
        // The first tap starts recording and keeps the screen open, and the second tap stops it
        // and finishes.
        button.performClick();
        assertFalse(capture.isFinishing());
        button.performClick();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // The result is a file URI ending in videos/video followed by digits and .mp4.
        assertTrue(shadowOf(capture).getResultIntent().getData().toString().matches("file://.*/videos/video\\d+\\.mp4"));
    }
}
