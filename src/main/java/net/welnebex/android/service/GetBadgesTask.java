/*
 * Fetches a user's badges from a REST service and returns them as a list, which is empty when the
 * request fails or carries no array. The member is identified by the MD5 of the lowercased email,
 * placed in the URL path, and the request is a GET that expects a JSON array back.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Badge;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBadgesTask extends WelneBexAsyncTask<User, Integer, List<Badge>> {
	
	private static final String TAG = "GetRewardsTask";
	
	private static final String METHOD_NAME_FORMAT = "services/rest/members/%s/badges";

	public GetBadgesTask(Context context, IWelneBexAsyncTaskListener<List<Badge>> handler) {
		super(context, handler);
	}
	
	@Override
	protected List<Badge> doInBackground(User... users) {
		Log.i(TAG, "GetRewardsTask.doInBackground");
		User user = users[0];
		// Lowercasing first makes the hash the same for any casing of one email address.
		String emailMD5 = Utils.getMD5(user.getEmail().toLowerCase());
		String method = String.format(METHOD_NAME_FORMAT, emailMD5);
		JSONObject json = new JSONObject();
		try {
			// appVersion comes from the base task; a failed put only logs, and the request is
			// still sent.
			json.put("WelneBex-Client-Version", appVersion);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RestRequest request = new RestRequest();
		request.setBaseUrl("http://api.badgefarm.com/");
		request.setResponseIsArray(true);
		request.setAction(RestAction.GET);
		request.setPayload(json.toString());
		request.setObjectPath(method);
		RestResult result = request.getData(null);

		// Starts empty so callers get a list rather than null, even when checkNoErrors fails.
		List<Badge> badges = new ArrayList<Badge>();
		
		if (checkNoErrors(result)) {
			JSONArray jsonArray = result.getArrayResponse();
			if (jsonArray != null) {
				badges = Badge.fromJSONArray(jsonArray);
			}
		}
		

		
		return badges;
	}

	@Override
	protected void handleSuccess(List<Badge> badges) {
		Log.i(TAG, "GetBadgesTask.handleSuccess");

	}

	@Override
	protected void handleError(List<Badge> badges) {

	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_badges;
	}

}
