/*
 * Sends the current user's profile answers to the server. When offline support is on and the post
 * can't go through, it queues the payload in SUBMIT_JSON_DIR and updates the cached getProfile
 * reply so the new values show locally. doInBackground builds one JSON request from the whole list
 * and chooses between posting and queueing from the network state and the offline_support string
 * resource. When queueing, it merges and saves the queue file, then patches the cache. Errors
 * reach the base class only through setErrorMessage and checkNoErrors, and the task result is
 * always null.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import net.welnebex.ResourceFinder;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitProfileAsyncTask extends WelneBexAsyncTask<List<Profile>, Integer, Void>{

	private final static String TAG = "SubmitProfileAsyncTask";
	
	private static final String METHOD_NAME = "surveyanalytics.welnebex.postProfile";

	public SubmitProfileAsyncTask(Context context, IWelneBexAsyncTaskListener<Void> handler) {
		super(context, handler);
	}

	@Override
	protected Void doInBackground(List<Profile>... params) {
		Log.i(TAG, "doInBackground");
		List<Profile> profiles = params[0];
		User user = WelneBex.UM.getCurrentUser();
		JSONObject json = new JSONObject();
		// Records every profile's value by ID, including choice profiles that are later skipped,
		// for patching the cached getProfile reply.
		HashMap<Long, String> curValues = new HashMap<>();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("WelneBex-Client-Version", appVersion);
			JSONArray jsonArray = new JSONArray();
			for (int i = 0; i < profiles.size(); i++) {
				Profile profile = profiles.get(i);
				curValues.put(profile.getId(), profile.getValue());
				if (profile.isTextType()) {
					JSONObject inner = new JSONObject();
					inner.put("profileID", profile.getId());
					inner.put("text", profile.getValue());
					if (inner.has("profileID")) {
						jsonArray.put(inner);
					}
				} else {
					List<Long> answerIds = profile.getResponse().getAnswerIds();
					// A choice profile with no answers adds no entry to responses.
					if (null == answerIds || answerIds.size() <= 0) {
						continue;
					}
					JSONObject inner = new JSONObject();
					inner.put("profileID", profile.getId());
					inner.put("text", "");
					// One answer is sent as a number and several as an array: answers [7] give
					// "answerID":7, and answers [7, 9] give "answerID":[7,9].
					if (answerIds.size() > 1) {
						JSONArray ansIDs = new JSONArray();
						for (long ansId : answerIds) {
							ansIDs.put(ansId);
						}
						inner.put("answerID", ansIDs);
					} else {
						inner.put("answerID", answerIds.get(0));
					}
					if (inner.has("profileID")) {
						jsonArray.put(inner);
					}
				}
			}
			json.put("responses", jsonArray);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		String jsonString = json.toString();
		boolean saveToFile = false;
		
		// Offline support is on only when this resource reads exactly "true".
		int offlineSupportRid = ResourceFinder.getResourceId(context, R.string.class, "offline_support"); 
		boolean offlineSupport = "true".equals(context.getString(offlineSupportRid));
		if(Utils.isNetworkAvailable()){
			RestRequest request = new RestRequest();
			request.setAction(RestAction.POST);
			request.setPayload(jsonString);
			request.setObjectPath(METHOD_NAME);
			RestResult result = request.getData(null);
			// With offline support, a server or network error queues the payload instead of being
			// reported; any other result goes through checkNoErrors.
			if(offlineSupport && result.hasServerOrNetError()){
				saveToFile = true;
			} else {
				checkNoErrors(result);
			}
		} else {
			// Without a network, the payload is queued if offline support is on; otherwise the
			// task records the network-unavailable message.
			saveToFile = offlineSupport;
			if(!offlineSupport){
				setErrorMessage(context.getString(R.string.network_not_available));
			}
		}
		if(saveToFile){
			// A single-profile submit is merged into the queued payload. The entry with the same
			// profileID is replaced, or the new one is appended if none matches. If this profile
			// produced no entry, the queued payload is kept as it is. If the queued file can't be
			// read or parsed, the new payload is saved unmerged. Multi-profile submits are saved
			// without merging.
			if(profiles.size() == 1){
				try {
					String profileResp = SDCardUtils.readAsText(context, "SUBMIT_JSON_DIR", METHOD_NAME);
					
					JSONObject profileRespJson = new JSONObject(profileResp);
					JSONArray oldResp = profileRespJson.getJSONArray("responses");
					JSONArray newResp = new JSONArray();
					// optJSONObject returns null rather than throwing when the new responses array
					// is empty.
					JSONObject curProfileJson = json.getJSONArray("responses").optJSONObject(0);
					
					boolean added = false;
					for (int i = 0; i < oldResp.length(); i++) {
						JSONObject curProf = oldResp.getJSONObject(i);
						long id = curProf.getLong("profileID");
						// Queued entries are matched on profileID against the single profile being
						// submitted.
						if(id == profiles.get(0).getId() && curProfileJson != null){
							newResp.put(curProfileJson);
							added = true;
						} else {
							newResp.put(curProf);
						}
					}
					if(!added && curProfileJson != null){
						newResp.put(curProfileJson);
					}
					profileRespJson.put("responses", newResp);
					jsonString = profileRespJson.toString();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// If saving fails, the cached getProfile reply is left untouched.
			if(!SDCardUtils.saveToSdcard(context, jsonString, "SUBMIT_JSON_DIR", METHOD_NAME)){
				setErrorMessage("Couldn't save the response to sdcard");
			} else {
				try {
					// Each cached profile whose ID appears in curValues gets its "value" replaced,
					// then the file is written back: with curValues {12: "Paris"}, profile 12's
					// value becomes "Paris". A read or parse failure sets the unable-to-store
					// message.
					String storedResp = SDCardUtils.readAsText(context, "GET_JSON_DIR", "surveyanalytics.welnebex.getProfile");
					
					JSONObject responseJson = new JSONObject(storedResp);
					final String PROFILE = "profile";
					JSONArray profileArray = responseJson.getJSONArray(PROFILE);
					for (int i = 0; i < profileArray.length(); i++) {
						JSONObject profile = profileArray.getJSONObject(i);
						Profile curProfile = new Profile();
						curProfile.fromJSONObj(profile, "");
						String val = curValues.get(curProfile.getId());
						if(val != null){
							profile.put("value", val);
						}
					}
					SDCardUtils.saveToSdcard(context, responseJson.toString(), "GET_JSON_DIR", "surveyanalytics.welnebex.getProfile");
				} catch (IOException e) {
					e.printStackTrace();
					setErrorMessage(context.getString(R.string.unable_to_store_response_locally));
				} catch (JSONException e) {
					e.printStackTrace();
					setErrorMessage(context.getString(R.string.unable_to_store_response_locally));
				}
			}
		} 
		return null;
	}

	@Override
	protected void handleSuccess(Void result) {
		Log.i(TAG, TAG + ".handleSuccess");
	}

	@Override
	protected void handleError(Void result) {
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_saving_profile;
	}

}
