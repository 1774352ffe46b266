/*
 * Fetches the game links for a user in the background and converts the "gameLinks" array of the
 * reply into model objects. The request body carries only the panel member ID. The result hooks
 * add nothing beyond a log line, and the progress id selects the games loading text.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.model.GameLink;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGameLinksTask extends WelneBexAsyncTask<User, Integer, List<GameLink>> {
	
	private static final String TAG = "GetRewardsTask";
	private static final String GET_GAMELINKS_METHOD_NAME = "surveyanalytics.welnebex.gameLinks";

	public GetGameLinksTask(Context context,
                            IWelneBexAsyncTaskListener<List<GameLink>> handler) {
		super(context, handler);
	}

	@Override
	protected List<GameLink> doInBackground(User... users) {
		Log.i(TAG, "GetGameLinksTask.doInBackground");
		User user = users[0];
		
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
		} catch (JSONException e) {
			// Here a failure is only logged, so the request still goes out with whatever the body
			// holds at that point.
			e.printStackTrace();
		}
		
		String jsonString = json.toString();

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(GET_GAMELINKS_METHOD_NAME);
		RestResult result = request.getData(null);
		
		// Empty by default, so errors, a null response or a reply without the array all give an
		// empty list, never null.
		List<GameLink> gameLinks = new ArrayList<GameLink>();
        if (checkNoErrors(result)) {
        	JSONObject jsonObj = result.getResponse();
	        if (jsonObj != null) {
	        	try {
					if (jsonObj.has("gameLinks")) {
						JSONArray gameLinksArray = jsonObj.getJSONArray("gameLinks");
						gameLinks = GameLink.fromJSONArray(gameLinksArray);
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				} 
	        }
		}
		return gameLinks;
	}
	

	@Override
	protected void handleSuccess(List<GameLink> gameLinks) {
		Log.i(TAG, "GetRewardsTask.handleSuccess");
		
	}


	@Override
	protected void handleError(List<GameLink> gameLinks) {
		
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_games;
	}

}
