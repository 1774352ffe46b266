/*
 * Fetches the user's primary panel in the background without a progress display. It uses the same
 * network-or-cached-file logic as the panel list, with its own cache file. Only the first entry of
 * the returned panels array becomes the result, and its list logo, if set, is queued for download
 * into the shared image cache. Completion does not go through the base class listener but to a
 * weakly held callback, which receives the panel and the error flag on both success and error.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

import net.welnebex.ResourceFinder;
import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Panel;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPrimaryPanelTask extends WelneBexAsyncTask<User, Integer, Panel> {

	private static final String TAG = "GetPrimaryPanelTask";
	private static final String GET_PANELS_METHOD_NAME = "surveyanalytics.welnebex.getPrimaryPanels";

    /**
     * Held weakly so a pending task does not keep the listener reachable; the callback is skipped
     * if the listener has been collected.
     */
    private WeakReference<GetPrimaryPanelTaskCompletedListener> primaryPanelTaskCallback;

	public GetPrimaryPanelTask(Context context, GetPrimaryPanelTaskCompletedListener handler) {
		// A null base handler means the result reaches the caller only through the callback below.
		super(context, null);		
		this.primaryPanelTaskCallback = new WeakReference<>(handler);
        setShowProgress(false);
	}
	
	@Override
	protected Panel doInBackground(User... users) {
		Log.i(TAG, "GetSurveysTask.doInBackground");
		JSONObject jsonObj = null;
		Panel panel = null;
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
			}

			String jsonString = json.toString();

			RestRequest request = new RestRequest();
			request.setAction(RestAction.POST);
			request.setPayload(jsonString);
			request.setObjectPath(GET_PANELS_METHOD_NAME);
			RestResult result = request.getData(null);
			if (offlineSupport && result.hasServerOrNetError()) {
				readFromFile = true;
			} else if (checkNoErrors(result)) {
				jsonObj = result.getResponse();
				SDCardUtils.saveToSdcard(context, jsonObj.toString(), "GET_JSON_DIR", GET_PANELS_METHOD_NAME);
			}
		} else {
			readFromFile = offlineSupport;
			if (!offlineSupport) {
				setErrorMessage(context.getString(R.string.network_not_available));
			}
		}

		if (readFromFile) {
			try {
				String jsonText = SDCardUtils.readAsText(context, "GET_JSON_DIR", GET_PANELS_METHOD_NAME);
				jsonObj = new JSONObject(jsonText);
			} catch (IOException e) {
				setErrorMessage(context.getString(R.string.local_data_not_available));
				e.printStackTrace();
			} catch (JSONException e) {
				setErrorMessage(context.getString(R.string.local_data_not_available));
				e.printStackTrace();
			}
		}
		
		if (!hasError()) {
			if(jsonObj != null &&  jsonObj.has("panels")) {
				try {
					JSONArray panelsArray = jsonObj.getJSONArray("panels");
					// An empty array leaves the panel null with no error set, so the callback gets
					// a null panel and false.
					if (panelsArray != null && panelsArray.length()>0) {
						panel = new Panel();
						panel.fromJSONObj(panelsArray.getJSONObject(0), null);
					}
					
				} catch (JSONException e) {
					// A parse failure also gives null here but sets no error message.
					panel = null;
					Log.e(TAG, e.toString());
				} 
			}

			if (panel != null) {
				String imageUrl = panel.getListLogo();
				// The download is started with no listener, and the panel is returned without
				// waiting for it.
				if (!Utils.stringIsNullOrEmpty(imageUrl))
					ImageCacheGeneral.getInstance(context).startDownload(imageUrl, null);
			}			
		}
		return panel;
	}

	@Override
	protected void handleSuccess(Panel panel) {
		Log.i(TAG, "GetPanelsTask.handleSuccess");
		if (primaryPanelTaskCallback != null) {
			// the listener may already have been garbage collected
			GetPrimaryPanelTaskCompletedListener listener = primaryPanelTaskCallback.get();
			if (listener != null)
				listener.primaryPanelAsyncTaskCompleted(this, panel, hasError());
		}
		// Clearing the reference turns any later call into a no-op, so the callback fires at most
		// once per task.
		primaryPanelTaskCallback = null;
	}

	@Override
	protected void handleError(Panel panel) {
		Log.i(TAG, "GetPanelsTask.handleError");
		// Errors take the same path as success, and the listener tells them apart by the hasError
		// argument.
		handleSuccess(panel);
	}

	@Override
	protected int getProgressMessageId() {
		// Returns zero, as the constructor has turned the progress display off.
		return 0;
	}


    /**
     * Implemented by callers that want the primary panel; the sender passed in is this task.
     */
    public interface GetPrimaryPanelTaskCompletedListener {
        public void primaryPanelAsyncTaskCompleted(Object sender, Panel panel, boolean hasError);
    }

}
