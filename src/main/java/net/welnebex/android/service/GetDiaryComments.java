/*
 * Loads the diary comments of one topic for a user. It posts to the same getComments method as
 * GetCommentsTask but parses the "comments" array into DiaryComment objects.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.model.DiaryComment;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDiaryComments extends WelneBexAsyncTask<Object, Integer, List<DiaryComment>> {
	
	private static final String TAG = "Get comments";
	
	private static final String GET_COMMMENTS_METHOD_NAME = "surveyanalytics.welnebex.getComments";
	
	private static final String COMMENTS_KEY = "comments";

	public GetDiaryComments(Context context,
			IWelneBexAsyncTaskListener<List<DiaryComment>> handler) {
		super(context, handler);
	}

	@Override
	protected List<DiaryComment> doInBackground(Object... params) {
		List<DiaryComment> comments = null;
		
		// Expects a User, then an Integer topic ID, in that order; other types fail the casts, and
		// a null ID fails when unboxed.
		User user = (User)params[0];
		int topicId = (Integer)params[1];
		
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("topicID",topicId);
		} catch (JSONException e) {
			e.printStackTrace();
			// The only path that returns null: the JSON payload could not be built.
			return comments;
		}
		
		String jsonString = json.toString();
		
		RestRequest request = new RestRequest();
		
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(GET_COMMMENTS_METHOD_NAME);
		
		RestResult result = request.getData(null);
		
		// Any later failure, whether from checkNoErrors, a missing key or a parse error, yields
		// this empty list instead of null.
		comments = new ArrayList<DiaryComment>();
		
		if (checkNoErrors(result)) {
			JSONObject jsonObj = result.getResponse();
			// has is checked first, so a reply without comments returns the empty list rather than
			// throwing.
			if (jsonObj != null && jsonObj.has(COMMENTS_KEY)) {
				try {
					JSONArray commentArray = jsonObj.getJSONArray(COMMENTS_KEY);
					comments = DiaryComment.fromJsonArray(commentArray);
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
	protected void handleSuccess(List<DiaryComment> resultObject) {
		return;
	}

	@Override
	protected void handleError(List<DiaryComment> resultObject) {
		return;
	}

}
