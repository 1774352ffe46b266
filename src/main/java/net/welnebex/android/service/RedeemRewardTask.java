/*
 * Asks the server in the background to redeem a reward for a member, posting the member id, client
 * version and reward id. The task always yields null, and its progress message is the
 * redeeming-rewards string.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.util.List;

import net.welnebex.android.model.Reward;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemRewardTask extends WelneBexAsyncTask<Object, Integer, Void>
{
	private static final String TAG = "RedeemRewardTask";

	private static final String METHOD_NAME =	"surveyanalytics.welnebex.redeemReward";

	public RedeemRewardTask(Context context, IWelneBexAsyncTaskListener<Void> handler) {
		super(context, handler);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Void doInBackground(Object... params) {
		
		Log.i(TAG,"RedeemRewardTask.doInBackground");

		
		// Takes one argument, a List with the User at index 0 and the Reward at index 1, as in
		// execute(Arrays.asList(user, reward)); any other shape throws ClassCastException or
		// IndexOutOfBoundsException.
		List<Object> parameters = (List<Object>) params[0];
		User user = (User) parameters.get(0);
		Reward reward = (Reward) parameters.get(1);
		
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("WelneBex-Client-Version", appVersion);
			json.put("rewardID", reward.getId());
		} catch (JSONException e) {
			// A failed put is only logged, and the request is still sent.
			e.printStackTrace();
		}
		
		String jsonString = json.toString();
		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(METHOD_NAME);
		RestResult result = request.getData(null);

		checkNoErrors(result);
		
		return null;
	}

	@Override
	protected void handleSuccess(Void result) {
		Log.i(TAG,"GetRewardsTask.handleSuccess");
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_redeeming_rewards;
	}

	@Override
	protected void handleError(Void result) {
		
	}
}
