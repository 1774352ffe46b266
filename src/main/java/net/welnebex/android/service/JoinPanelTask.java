/*
 * Asks the joinPanel service method to add a user to a panel, either a public one by numeric ID or
 * a private one by reward code. The constructor requires at least one of the two. doInBackground
 * sends the reward code when it is set, and otherwise the panel ID with an empty code. No data
 * comes back: the outcome is only what checkNoErrors records, and the progress text names either
 * the public or the private join.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import junit.framework.Assert;

import net.welnebex.android.Utils;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinPanelTask extends WelneBexAsyncTask<User, Integer, Void> {

	private static final String METHOD_NAME = "surveyanalytics.welnebex.joinPanel";
	private static final String TAG = "JoinPanelTask";
	/**
	 * Marks that no panel ID was given.
	 */
	public static final long INVALID_PANEL_ID = -1;
	private long panelId = INVALID_PANEL_ID;
	private String rewardCode = null;
	
	public JoinPanelTask(Context context,
			IWelneBexAsyncTaskListener<Void> handler, String reward, long id) {
		super(context, handler);
		// assertEquals(true, ...) throws AssertionFailedError when the reward is null or empty and
		// the id equals INVALID_PANEL_ID.
		Assert.assertEquals(true, !Utils.stringIsNullOrEmpty(reward) || id != INVALID_PANEL_ID );
		panelId = id;
		rewardCode = reward;
	}

	@Override
	protected Void doInBackground(User... param) {
		Log.i(TAG, "JoinPanelTask.doInBackground");
		
		User user = param[0];
		JSONObject json = new JSONObject();
		
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("WelneBex-Client-Version",appVersion);  
			// A non-empty reward code wins: when both are given, panelID is not sent.
			if(Utils.stringIsNullOrEmpty(rewardCode)){
				json.put("panelID", panelId);
				json.put("rewardCode", "");
				Log.i(TAG, "Joining public panel with id : " + panelId);
			} else{
				json.put("rewardCode", rewardCode);
				Log.i(TAG, "Joining private panel with reward code: " + rewardCode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonString = json.toString();
		
		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(METHOD_NAME);

		RestResult result = request.getData(null);
		// The boolean is ignored and the Void result is always null, so success and failure differ
		// only by what checkNoErrors records.
		checkNoErrors(result);
		return null;
	}

	@Override
	protected void handleSuccess(Void result) {
		Log.i(TAG, "GetRewardsTask.handleSuccess");
	}

	@Override
	protected void handleError(Void result) {
	}

	@Override
	protected int getProgressMessageId() {
		// A null or empty code picks the public text, matching the branch taken in doInBackground.
		return Utils.stringIsNullOrEmpty(rewardCode) ? R.string.progress_joining_public_community :
			R.string.progress_joining_private_community;
	}
}
