/*
 * Loads the user's profile entries with the same pattern as the panel tasks. When the network is
 * up, it posts the panel member ID and client version and caches each good reply on the SD card.
 * It falls back to that cached copy when offline support is on and the network or server fails.
 * Entries are parsed from the "profile" array only if no error message was set.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.ResourceFinder;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetProfilesTask extends WelneBexAsyncTask<User, Integer, List<Profile>> {

	private static final String TAG = "GetSurveysTask";
	/**
	 * Public, and also used as the cache file name, so the network call and the offline copy share
	 * one key.
	 */
	public static final String GET_PROFILES_METHOD_NAME = "surveyanalytics.welnebex.getProfile";

	public GetProfilesTask(Context context,
                           IWelneBexAsyncTaskListener<List<Profile>> handler) {
		super(context, handler);	
	}
	
	@Override
	protected List<Profile> doInBackground(User... users) {
		Log.i(TAG, "GetSurveysTask.doInBackground");
		// Starting with an empty list means a failed load or a reply without the array returns an
		// empty list; the early return below is the only explicit null.
		List<Profile> profiles = new ArrayList<Profile>();
		JSONObject jsonObj = null;
        boolean readFromFile = false;
		final int offlineSupportRid = ResourceFinder.getResourceId(context, R.string.class, "offline_support");
		boolean offlineSupport = "true".equals(context.getString(offlineSupportRid));

		if(Utils.isNetworkAvailable()) {
			User user = users[0];
			JSONObject json = new JSONObject();
			try {
				json.put("panelMemberID", user.getPanelMemberID());
				json.put("WelneBex-Client-Version", appVersion);
			} catch (JSONException e) {
				e.printStackTrace();
				// The task stops here with null and no error message set, unlike the later failure
				// paths.
				return null;
			}

			String jsonString = json.toString();

			RestRequest request = new RestRequest();
			request.setAction(RestAction.POST);
			request.setPayload(jsonString);
			request.setObjectPath(GET_PROFILES_METHOD_NAME);
			RestResult result = request.getData(null);


			if (result.getStatus() != null)
				result.getStatus().getResponseCode();
			if (offlineSupport && result.hasServerOrNetError()) {
				readFromFile = true;
			} else if (checkNoErrors(result)) {
				jsonObj = result.getResponse();
				SDCardUtils.saveToSdcard(context, jsonObj.toString(), "GET_JSON_DIR", GET_PROFILES_METHOD_NAME);
			}
		} else {
			readFromFile = offlineSupport;
			if (!offlineSupport) {
				// Sets the message that makes the parsing step below skip entirely.
				setErrorMessage(context.getString(R.string.network_not_available));
			}
		}

		if (readFromFile) {
			try {
				String jsonText = SDCardUtils.readAsText(context, "GET_JSON_DIR", GET_PROFILES_METHOD_NAME);
				jsonObj = new JSONObject(jsonText);
			} catch (IOException e) {
				// IO and JSON failures on the cached copy share one message, and either one blocks
				// the parse.
				setErrorMessage(context.getString(R.string.local_data_not_available));
				e.printStackTrace();
			} catch (JSONException e) {
				setErrorMessage(context.getString(R.string.local_data_not_available));
				e.printStackTrace();
			}
		}
		
		if (!hasError()) {
			if (jsonObj != null && jsonObj.has("profile")) {
				try {
					
					JSONArray profileArray = jsonObj.getJSONArray("profile");
					profiles = Profile.fromJSONArray(profileArray);
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				} 
			}
		}
		return profiles;
	}
	
	@Override
	protected void handleSuccess(List<Profile> profiles) {
		Log.i(TAG, "GetProfilesTask.handleSuccess");
		
	}

	@Override
	protected void handleError(List<Profile> result) {
		
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_profile;
	}

}
