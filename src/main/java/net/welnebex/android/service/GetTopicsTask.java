/*
 * Downloads forum topics for a user from the getTopics service method. Only the panel member ID is
 * sent. The "topics" array of a reply that passes checkNoErrors is parsed into ForumTopic objects,
 * and the resulting list is the task result.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.model.ForumTopic;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTopicsTask extends WelneBexAsyncTask<User, Integer, List<ForumTopic>>{
	private static final String GET_TOPICS_METHOD_NAME = "surveyanalytics.welnebex.getTopics";
	private static final String TOPICS_KEY = "topics";
	private static final String TAG = "GetTopicsTask";
	
	public GetTopicsTask(Context context, IWelneBexAsyncTaskListener<List<ForumTopic>> handler) {
		super(context, handler);
	}

	@Override
	protected List<ForumTopic> doInBackground(User... param) {
		// Null only if building the request JSON fails; once the request is sent, the result is at
		// least an empty list.
		List<ForumTopic> topics = null;

		User user = param[0];
		JSONObject json = new JSONObject();
		
		try {
			json.put("panelMemberID", user.getPanelMemberID());
		} catch (JSONException e) {
			e.printStackTrace();
			// Returns null without calling the service.
			return topics;
		}
		
		String jsonString = json.toString();
		
		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(GET_TOPICS_METHOD_NAME);

		RestResult result = request.getData(null);
		topics = new ArrayList<ForumTopic>();
		if (checkNoErrors(result)) {
			JSONObject jsonObj = result.getResponse();
			// A null reply ends early with the empty list.
			if(jsonObj == null) { return topics; }
			
			if(jsonObj.has(TOPICS_KEY)){
				try {
					JSONArray topicArray = jsonObj.getJSONArray(TOPICS_KEY);
					// A parse failure is silently ignored and leaves the empty list in place.
					topics = ForumTopic.fromJSONArray(topicArray);
					
				} catch (JSONException e) { }
			}
		}
		return topics;
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_topics;
	}

	@Override
	protected void handleSuccess(List<ForumTopic> result) {	}

	@Override
	protected void handleError(List<ForumTopic> result) { }
}
