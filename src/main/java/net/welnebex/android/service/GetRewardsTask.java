/*
 * Loads the rewards list for a user from the rewards service method in the background.
 * doInBackground posts the panel member ID and the base class's appVersion. It then parses the
 * "rewards" array of a reply that passes checkNoErrors. handleSuccess only logs, and the list is
 * passed on as the task result.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.model.Reward;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRewardsTask extends WelneBexAsyncTask<User, Integer, List<Reward>> {
	
	private static final String TAG = "GetRewardsTask";
	private static final String GET_REWARDS_METHOD_NAME = "surveyanalytics.welnebex.rewards";
	
	public GetRewardsTask(Context context, IWelneBexAsyncTaskListener<List<Reward>> handler) {
		super(context, handler);
	}

	@Override
	protected List<Reward> doInBackground(User... param) {
		Log.i(TAG, "GetRewardsTask.doInBackground");
		
		// Only the first User argument is used; an empty array throws.
		User user = param[0];
		JSONObject json = new JSONObject();
		
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("WelneBex-Client-Version",appVersion);  
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonString = json.toString();
		
		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(GET_REWARDS_METHOD_NAME);

		RestResult result = request.getData(null);
		// Starts empty, so an error, a null reply, a missing "rewards" key or a parse failure all
		// return an empty list, never null.
		List<Reward> rewards = new ArrayList<Reward>();
		
		if (checkNoErrors(result)) {
			JSONObject jsonObj = result.getResponse();
			if(jsonObj == null) { return rewards; }
			
			if(jsonObj.has("rewards")){
				try {
					// Replaces the empty list only if the whole array parses; on JSONException the
					// error is logged and the empty list is kept.
					rewards = Reward.fromJSONArray( jsonObj.getJSONArray("rewards") );
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return rewards;
	}

	@Override
	protected void handleSuccess(List<Reward> result) {
		Log.i(TAG, "GetRewardsTask.handleSuccess");
	}

	@Override
	protected void handleError(List<Reward> result) {
		
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_rewards;
	}
}
