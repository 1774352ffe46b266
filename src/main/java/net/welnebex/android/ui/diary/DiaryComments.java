/*
 * Shows one diary note, parsed from a JSON intent extra, together with its comments fetched for
 * the diary id by a GetDiaryComments task. A comment typed into the hidden form is sent by a
 * SubmitNewDiaryComment task, which is given the current location service. Both tasks report to
 * the same asyncTaskCompleted and are told apart by sender. Each task field is non-null only while
 * that task runs, which keeps a second fetch or post from starting. A new location service is
 * registered in each onResume and unregistered in onPause.
 */
package net.welnebex.android.ui.diary;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.List;

import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.locationservice.LocationService;
import net.welnebex.android.model.DiaryComment;
import net.welnebex.android.model.DiaryItem;
import net.welnebex.android.service.GetDiaryComments;
import net.welnebex.android.service.SubmitNewDiaryComment;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.ListViewBaseAdapter;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.embee_pay.R;

/**
 * One diary note with its comments; the member can add a comment, sent with the location when
 * one is known.
 */
public class DiaryComments extends WelneBexActivity implements
        WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<DiaryComment>> {

    public static final String EXTRA_DIARY_ID = "EXTRA_DIARY_ID";
    public static final String EXTRA_DIARY_JSON = "EXTRA_DIARY_JSON";

    /**
     * Read from the intent, defaulting to 0, and sent with both the fetch and the post.
     */
    private int diaryId;
    private ListView lstDiaryComments;
    private TextView txtEmpty;
    private View commentNewLinLay;
    private EditText commentEdit;
    /**
     * Replaced in every onResume; a post uses whichever instance is current when Send is pressed.
     */
    private LocationService locationService;
    private GetDiaryComments getCommentsTask;
    private SubmitNewDiaryComment postCommentTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary_comments);

        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        setHomeAction(actionBar);
        addRefreshButton(actionBar);
        actionBar.setTitle(R.string.diary_comments);

        diaryId = getIntent().getIntExtra(EXTRA_DIARY_ID, 0);
        DiaryItem item = new DiaryItem();
        item.fromJSON(getIntent().getStringExtra(EXTRA_DIARY_JSON), "");
        ((TextView) findViewById(R.id.txtDiaryNote)).setText(item.getText());

        lstDiaryComments = (ListView) findViewById(R.id.lstDiaryComments);
        txtEmpty = (TextView) findViewById(R.id.txt_empty_comments);
        commentNewLinLay = findViewById(R.id.commentNewLinLay);
        commentEdit = (EditText) findViewById(R.id.commentEdit);

        findViewById(R.id.btn_add_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comment form stays hidden until this button is pressed and is hidden again
                // after a successful post.
                commentNewLinLay.setVisibility(View.VISIBLE);
                commentEdit.requestFocus();
            }
        });
        findViewById(R.id.commentClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentEdit.setText("");
            }
        });
        findViewById(R.id.commentSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        refresh();
    }

    @Override
    protected void onResume() {
        // As in AddDiaryItem: the comment is sent once the location service has a fix or knows
        // that none will come.
        locationService = new LocationService(this);
        locationService.registerForLocationUpdate();
        super.onResume();
    }

    @Override
    protected void onPause() {
        locationService.unregisterLocationUpdate();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getCommentsTask != null) {
            getCommentsTask.cancelTask();
            getCommentsTask = null;
        }
        if (postCommentTask != null) {
            postCommentTask.cancelTask();
            postCommentTask = null;
        }
    }

    @Override
    protected void refresh() {
        if (getCommentsTask == null) {
            getCommentsTask = new GetDiaryComments(this, this);
            getCommentsTask.setIsActive(true);
            getCommentsTask.execute(WelneBex.UM.getCurrentUser(), diaryId);
        }
    }

    private void sendComment() {
        // Trimming makes a whitespace-only comment, such as "   ", count as empty, so it gets the
        // validation toast and is not sent.
        String text = commentEdit.getText().toString().trim();
        if (Utils.stringIsNullOrEmpty(text)) {
            Toast.makeText(this, R.string.validation_enter_comment, Toast.LENGTH_SHORT).show();
            return;
        }
        // A press while a post is still running is ignored, and the typed text stays in the field.
        if (postCommentTask == null) {
            Utils.hideSoftKeyboard(commentEdit);
            postCommentTask = new SubmitNewDiaryComment(this, locationService, this);
            postCommentTask.setIsActive(true);
            postCommentTask.execute(WelneBex.UM.getCurrentUser(), diaryId, text);
        }
    }

    @Override
    public void asyncTaskCompleted(Object sender, List<DiaryComment> result, boolean hadError) {
        if (sender == getCommentsTask) {
            // The field is cleared before the result is handled, so refresh can start a new fetch
            // even after an error.
            getCommentsTask = null;
            if (hadError) {
                Toast.makeText(this, R.string.error_cant_get_comments, Toast.LENGTH_SHORT).show();
            } else {
                // The result may be null; showComments then shows the empty label.
                showComments(result);
            }
        } else if (sender == postCommentTask) {
            postCommentTask = null;
            // Unlike the fetch, a post that returns no list counts as a failure.
            if (hadError || result == null) {
                Toast.makeText(this, R.string.error_cant_post_comment, Toast.LENGTH_SHORT).show();
            } else {
                commentEdit.setText("");
                commentNewLinLay.setVisibility(View.GONE);
                // The list in the post's reply replaces the shown comments, so no separate fetch
                // follows.
                showComments(result);
                // The diary list shows comment counts.
                Diary.needsRefresh = true;
                Toast.makeText(this, R.string.msg_comment_posted, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showComments(List<DiaryComment> comments) {
        txtEmpty.setVisibility(comments == null || comments.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter is built for every result.
        lstDiaryComments.setAdapter(new CommentListAdapter(this, comments));
    }

    public static class CommentListAdapter extends ListViewBaseAdapter<DiaryComment> {

        public CommentListAdapter(Context context, List<DiaryComment> items) {
            super(context);
            setItems(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every row uses the same layout, so hiding the unused views once at inflation lasts
            // through recycling.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.forum_list_item, parent, false);
                convertView.findViewById(R.id.topicComments).setVisibility(View.GONE);
                convertView.findViewById(R.id.topicDetailsIcon).setVisibility(View.GONE);
            }
            // All three texts are set on every call, because a recycled view still holds the
            // previous row's text.
            DiaryComment comment = getItem(position);
            ((TextView) convertView.findViewById(R.id.topicStarter)).setText(comment.getSourceName());
            ((TextView) convertView.findViewById(R.id.topicBody)).setText(comment.getText());
            ((TextView) convertView.findViewById(R.id.topicDate)).setText(comment.getFormatedCreationDate());
            return convertView;
        }
    }
}
