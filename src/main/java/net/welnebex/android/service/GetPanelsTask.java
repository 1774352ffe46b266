/*
 * Loads either the public panels or the user's own panels, chosen by the flag given at
 * construction, with optional offline support. When the offline_support string resource is exactly
 * "true", each good reply is saved to the SD card under the method name. That saved copy is read
 * back when there is no network or when the server or network fails. The panels array is parsed
 * only when no error message has been set, and the result stays null when nothing is parsed.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import net.welnebex.ResourceFinder;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Panel;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPanelsTask extends WelneBexAsyncTask<User, Integer, List<Panel>> {

	private static final String TAG = "GetPanelsTask";
	private static final String GET_PANELS_METHOD_NAME = "surveyanalytics.welnebex.panels";
	private static final String GET_PUBLIC_PANELS_METHOD_NAME = "surveyanalytics.welnebex.getPublicPanels";

	/**
	 * Chooses both the server method and the progress text, and is passed on to the panel parser.
	 */
	private boolean isPublic;

	public GetPanelsTask(Context context,
                         IWelneBexAsyncTaskListener<List<Panel>> handler, boolean isPublic) {
		super(context, handler);
		this.isPublic = isPublic;	
	}

	@Override
	protected List<Panel> doInBackground(User... users) {
		Log.i(TAG, "GetPanelsTask.doInBackground");
		List<Panel> panels = null;
		JSONObject jsonObj;
		boolean readFromFile = false;
		final int offlineSupportRid = ResourceFinder.getResourceId(context, R.string.class, "offline_support");
		// Any value other than exactly "true", including "True", turns offline support off.
		boolean offlineSupport = "true".equals(context.getString(offlineSupportRid));

		User user = users[0];
		JSONObject json = new JSONObject();
		String methodName;
		if (isPublic)
			methodName = GET_PUBLIC_PANELS_METHOD_NAME;
		else
			methodName = GET_PANELS_METHOD_NAME;

		jsonObj = new JSONObject();
		if (Utils.isNetworkAvailable()) {

			try {
				json.put("panelMemberID", user.getPanelMemberID());
				// appVersion comes from the base class and is sent with every panels request.
				json.put("WelneBex-Client-Version", appVersion);
			} catch (JSONException e) {

				e.printStackTrace();

			}
			String jsonString = json.toString();

			RestRequest request = new RestRequest();
			request.setAction(RestAction.POST);
			request.setPayload(jsonString);
			request.setObjectPath(methodName);
			RestResult result = request.getData(null);
			if (offlineSupport && result.hasServerOrNetError()) {
				readFromFile = true;
			} else if (checkNoErrors(result)) {
				jsonObj = result.getResponse();
				// The cache file is named after the method, so public and member panels are cached
				// apart, and each success overwrites the previous copy.
				SDCardUtils.saveToSdcard(context, jsonObj.toString(), "GET_JSON_DIR", methodName);
			}
		} else {
			// Without a network the cache is the only source; with offline support off, the task
			// fails at once with the no-network message.
			readFromFile = offlineSupport;
			if (!offlineSupport) {
				setErrorMessage(context.getString(R.string.network_not_available));
			}
		}

		if (readFromFile) {
			try {
				String jsonText = SDCardUtils.readAsText(context, "GET_JSON_DIR", methodName);
				jsonObj = new JSONObject(jsonText);
			} catch (IOException e) {
				// A missing or unreadable cache and a malformed one both end with the same
				// message, which also stops the parsing below.
				setErrorMessage(context.getString(R.string.local_data_not_available));
				e.printStackTrace();
			} catch (JSONException e) {
				setErrorMessage(context.getString(R.string.local_data_not_available));
				e.printStackTrace();
			}
		}

		if (!hasError()) {
			if (jsonObj != null && jsonObj.has("panels")) {
				try {
					JSONArray panelsArray = jsonObj.getJSONArray("panels");
					panels = Panel.fromJSONArray(panelsArray, isPublic);
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return panels;
	}

	@Override
	protected void handleSuccess(List<Panel> panels) {
		Log.i(TAG, "GetPanelsTask.handleSuccess");
		
	}

	@Override
	protected void handleError(List<Panel> result) {
		
	}

	@Override
	protected int getProgressMessageId() {
		if (isPublic)
			return R.string.progress_loading_public_panels;
		return  R.string.progress_loading_panels;
	}

}
