/*
 * Loads the forum comments of one topic for a user by posting the panel member ID and topic ID,
 * then turns the response's "comments" array into ForumComment objects.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.model.ForumComment;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCommentsTask extends WelneBexAsyncTask<Object, Integer, List<ForumComment>> {
	
	private static final String TAG = "Get comments";
	
	private static final String GET_COMMMENTS_METHOD_NAME = "surveyanalytics.welnebex.getComments";
	
	private static final String COMMENTS_KEY = "comments";

	public GetCommentsTask(Context context,
			IWelneBexAsyncTaskListener<List<ForumComment>> handler) {
		super(context, handler);
	}

	@Override
	protected List<ForumComment> doInBackground(Object... params) {
		List<ForumComment> comments = null;
		
		// Parameters are positional: a User first, then an Integer topic ID. Other types fail the
		// casts, and a null ID fails on unboxing.
		User user = (User)params[0];
		int topicId = (Integer)params[1];
		
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("topicID",topicId);
		} catch (JSONException e) {
			e.printStackTrace();
			// This is the only place null is returned: when the payload can't be built.
			return comments;
		}
		
		String jsonString = json.toString();
		
		RestRequest request = new RestRequest();
		
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(GET_COMMMENTS_METHOD_NAME);
		
		RestResult result = request.getData(null);
		
		// From here the result is a list, empty when the request fails, the key is missing or
		// parsing throws.
		comments = new ArrayList<ForumComment>();
		
		if (checkNoErrors(result)) {
			JSONObject jsonObj = result.getResponse();
			// Checking has first keeps a reply without comments from throwing.
			if (jsonObj != null && jsonObj.has(COMMENTS_KEY)) {
				try {
					JSONArray commentArray = jsonObj.getJSONArray(COMMENTS_KEY);
					comments = ForumComment.fromJSONArray(commentArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		return comments;
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_comments;
	}

	@Override
	protected void handleSuccess(List<ForumComment> resultObject) {
		return;
	}

	@Override
	protected void handleError(List<ForumComment> resultObject) {
		return;
	}

}
