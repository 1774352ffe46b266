/*
 * Posts a forum comment in the background and returns the topic's comment list from the server
 * reply. The arguments arrive as one Object array in a fixed order. The result list is never null:
 * it is empty whenever posting or parsing fails.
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

public class PostCommentTask extends WelneBexAsyncTask<Object, Integer, List<ForumComment>>
{
	private static final String TAG = "PostCommentTask";

	public static final String FLD_TOPIC_ID = "topicID";
	public static final String FLD_TEXT = "text";

	private static final String POST_COMMENT_METHOD_NAME =	"surveyanalytics.welnebex.postComment";
	
	private static final String COMMENTS_KEY = "comments";

	public PostCommentTask(Context context, IWelneBexAsyncTaskListener<List<ForumComment>> handler) {
		super(context, handler);
	}

	@Override
	protected List<ForumComment> doInBackground(Object... params) {
		// Arguments by position are a User, an Integer topic id and a String text, as in
		// execute(user, 42, "Nice"); other types throw ClassCastException, and a null topic id
		// throws on unboxing.
		User user = (User) params[0];
		int topicId = (Integer) params[1];
		String text = (String) params[2];
		List<ForumComment> commentList = new ArrayList<ForumComment>();
		
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
	    	json.put(FLD_TOPIC_ID, topicId);
	    	json.put(FLD_TEXT, text);
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    	// If the payload cannot be built, the empty list is returned without a request.
	    	return commentList;
	    }
		
	    String jsonString = json.toString();
	    
        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        request.setObjectPath(POST_COMMENT_METHOD_NAME);
        RestResult result = request.getData(null);
        
		// A server error, a null response or a response without a comments array each leave the
		// empty list; otherwise the list becomes ForumComment.fromJSONArray of that array.
		if (checkNoErrors(result)) 
		{
			JSONObject jsonObj = result.getResponse();
			if (jsonObj != null) {
				try {
					JSONArray commentArray = jsonObj.getJSONArray(COMMENTS_KEY);
					commentList = ForumComment.fromJSONArray(commentArray );
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return commentList;
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_posting_comment;
	}

	@Override
	protected void handleSuccess(List<ForumComment> result) {
		
	}

	@Override
	protected void handleError(List<ForumComment> result) {
		
	}

}
