package net.welnebex.android.ui.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.model.ForumComment;
import net.welnebex.android.model.ForumDiscussion;
import net.welnebex.android.model.ForumTopic;
import net.welnebex.android.service.GetCommentsTask;
import net.welnebex.android.service.GetDiscussionsTask;
import net.welnebex.android.service.GetTopicsTask;
import net.welnebex.android.service.PostCommentTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.ListViewBaseAdapter;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.embee_pay.R;

/**
 * The forum tab. Without extras it lists the forum's discussions and the member's topics; a topic
 * opens this screen again with EXTRA_TOPIC, which shows the topic with its comments and lets the
 * member post one.
 */
public class Forums extends WelneBexActivity {

	public static final String EXTRA_TOPIC = "Forums_EXTRA_TOPIC";

	private ForumTopic topic;
	private ListView listView;
	private List<ForumDiscussion> discussions = new ArrayList<ForumDiscussion>();
	private List<ForumTopic> topics = new ArrayList<ForumTopic>();
	private GetDiscussionsTask discussionsTask;
	private GetTopicsTask topicsTask;
	private GetCommentsTask commentsTask;
	private PostCommentTask postTask;
	private ViewGroup commentsContainer;
	private TextView txtEmpty;
	private EditText commentEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		topic = (ForumTopic) getIntent().getSerializableExtra(EXTRA_TOPIC);

		if (topic == null) {
			setContentView(R.layout.forums);
			listView = (ListView) findViewById(R.id.ListView01);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(Forums.this, Forums.class);
					intent.putExtra(EXTRA_TOPIC, (ForumTopic) parent.getAdapter().getItem(position));
					startActivity(intent);
				}
			});
		} else {
			setContentView(R.layout.forum_topic_container);
			((TextView) findViewById(R.id.topicHeader)).setText(topic.getTitle());
			ViewGroup scroll = (ViewGroup) findViewById(R.id.scrollingSurveyUIContainer);
			View contained = getLayoutInflater().inflate(R.layout.forum_topic_contained, scroll, false);
			scroll.addView(contained);
			((TextView) contained.findViewById(R.id.topicStarter)).setText(topic.getAuthor());
			((TextView) contained.findViewById(R.id.topicDate)).setText(topic.getFormatedCreationDate());
			((TextView) contained.findViewById(R.id.topicBody)).setText(topic.getText());
			commentsContainer = (ViewGroup) contained.findViewById(R.id.containedLinear);
			txtEmpty = (TextView) contained.findViewById(R.id.txt_empty_comments);
			commentEdit = (EditText) contained.findViewById(R.id.commentEdit);
			contained.findViewById(R.id.commentSend).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendComment();
				}
			});
			contained.findViewById(R.id.commentClear).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					commentEdit.setText("");
				}
			});
			showComments(topic.getComments());
		}

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		addRefreshButton(actionBar);
		actionBar.setTitle(R.string.forums);

		refresh();
	}

	@Override
	protected void refresh() {
		if (topic == null) {
			if (discussionsTask == null) {
				discussionsTask = new GetDiscussionsTask(this, new DiscussionsListener());
				discussionsTask.setIsActive(true);
				discussionsTask.execute(WelneBex.UM.getCurrentUser());
			}
			if (topicsTask == null) {
				topicsTask = new GetTopicsTask(this, new TopicsListener());
				topicsTask.setIsActive(true);
				topicsTask.execute(WelneBex.UM.getCurrentUser());
			}
		} else if (commentsTask == null) {
			commentsTask = new GetCommentsTask(this, new CommentsListener());
			commentsTask.setIsActive(true);
			commentsTask.execute(WelneBex.UM.getCurrentUser(), topic.getId());
		}
	}

	private void sendComment() {
		String text = commentEdit.getText().toString().trim();
		if (Utils.stringIsNullOrEmpty(text)) {
			Toast.makeText(this, R.string.validation_enter_comment, Toast.LENGTH_SHORT).show();
			return;
		}
		if (postTask == null) {
			Utils.hideSoftKeyboard(commentEdit);
			postTask = new PostCommentTask(this, new CommentsListener());
			postTask.setIsActive(true);
			postTask.execute(WelneBex.UM.getCurrentUser(), topic.getId(), text);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		WelneBexAsyncTask<?, ?, ?>[] tasks = { discussionsTask, topicsTask, commentsTask, postTask };
		for (WelneBexAsyncTask<?, ?, ?> task : tasks) {
			if (task != null) {
				task.cancelTask();
			}
		}
	}

	private void showList() {
		List<Object> rows = new ArrayList<Object>(discussions);
		rows.addAll(topics);
		ForumListAdapter adapter = new ForumListAdapter(this);
		adapter.setItems(rows);
		listView.setAdapter(adapter);
	}

	private void showComments(List<ForumComment> comments) {
		commentsContainer.removeAllViews();
		if (comments != null) {
			for (ForumComment comment : comments) {
				View row = getLayoutInflater().inflate(R.layout.forum_list_item, commentsContainer, false);
				bindRow(row, comment.getSourceName(), comment.getText(), null, comment.getFormatedCreationDate(), false);
				commentsContainer.addView(row);
			}
		}
		txtEmpty.setVisibility(comments == null || comments.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** Fills a forum_list_item row; a null count hides it, and only topics show the arrow. */
	private static void bindRow(View row, String starter, String body, String count, String date, boolean opens) {
		((TextView) row.findViewById(R.id.topicStarter)).setText(starter);
		((TextView) row.findViewById(R.id.topicBody)).setText(body);
		TextView comments = (TextView) row.findViewById(R.id.topicComments);
		comments.setText(count);
		comments.setVisibility(count == null ? View.GONE : View.VISIBLE);
		((TextView) row.findViewById(R.id.topicDate)).setText(date);
		row.findViewById(R.id.topicDetailsIcon).setVisibility(opens ? View.VISIBLE : View.GONE);
	}

	private class DiscussionsListener implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<ForumDiscussion>> {
		@Override
		public void asyncTaskCompleted(Object sender, List<ForumDiscussion> result, boolean hadError) {
			if (sender == discussionsTask) {
				discussionsTask = null;
				if (!hadError && result != null) {
					discussions = result;
					showList();
				}
			}
		}
	}

	private class TopicsListener implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<ForumTopic>> {
		@Override
		public void asyncTaskCompleted(Object sender, List<ForumTopic> result, boolean hadError) {
			if (sender == topicsTask) {
				topicsTask = null;
				if (!hadError && result != null) {
					topics = result;
					showList();
				}
			}
		}
	}

	/** Both loading and posting answer with the topic's comments. */
	private class CommentsListener implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<ForumComment>> {
		@Override
		public void asyncTaskCompleted(Object sender, List<ForumComment> result, boolean hadError) {
			if (sender == commentsTask) {
				commentsTask = null;
				if (hadError) {
					Toast.makeText(Forums.this, R.string.error_cant_get_comments, Toast.LENGTH_SHORT).show();
				} else {
					showComments(result);
				}
			} else if (sender == postTask) {
				postTask = null;
				if (hadError) {
					Toast.makeText(Forums.this, R.string.error_cant_post_comment, Toast.LENGTH_SHORT).show();
				} else {
					commentEdit.setText("");
					showComments(result);
					Toast.makeText(Forums.this, R.string.msg_comment_posted, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/** Discussions head the list as plain rows; the topics below them open. */
	public static class ForumListAdapter extends ListViewBaseAdapter<Object> {
		public ForumListAdapter(Context context) {
			super(context);
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position) instanceof ForumTopic;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.forum_list_item, parent, false);
			}
			Object item = getItem(position);
			if (item instanceof ForumTopic) {
				ForumTopic topic = (ForumTopic) item;
				int count = topic.getComments() == null ? 0 : topic.getComments().size();
				bindRow(convertView, topic.getAuthor(), topic.getTitle(), count + " comments",
						topic.getFormatedCreationDate(), true);
			} else {
				ForumDiscussion discussion = (ForumDiscussion) item;
				bindRow(convertView, discussion.getName(), discussion.getDescription(),
						discussion.getTopicCount() + " topics", discussion.getCreationDate(), false);
			}
			return convertView;
		}
	}
}
