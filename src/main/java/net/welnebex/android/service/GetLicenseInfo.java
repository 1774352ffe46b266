/*
 * Loads the license information tied to a user by posting the panel member ID to the license
 * method. It then fills a license model from the "license" object of the reply. The whole request
 * runs inside one catch-all, so any failure ends in a null result rather than a thrown exception.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import net.welnebex.android.model.WelneBexLicense;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLicenseInfo extends WelneBexAsyncTask<User, Integer, WelneBexLicense> {
	
	private static final String TAG = "GetLicenseInfoTask";
	private static final String GET_LICENSEINFO_METHOD_NAME = "surveyanalytics.welnebex.licenseInfo";
	private static final String LICENSE_KEY = "license";
	
	
	public GetLicenseInfo(Context context, IWelneBexAsyncTaskListener<WelneBexLicense> handler) {
		super(context, handler);
	}
	
	@Override
	protected WelneBexLicense doInBackground(User... users) {
		WelneBexLicense license = null;
		try {
			Log.i(TAG, "GetGameLinksTask.doInBackground");
            User user = users[0];

			JSONObject json = new JSONObject();
			try {
				json.put("panelMemberID", user.getPanelMemberID());
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}

			String jsonString = json.toString();

			RestRequest request = new RestRequest();
			request.setAction(RestAction.POST);
			request.setPayload(jsonString);
					
			request.setObjectPath(GET_LICENSEINFO_METHOD_NAME);
			RestResult result = request.getData(null);
			
			// No checkNoErrors step runs before this read, so a null response throws and the outer
			// catch turns it into a null result. optJSONObject gives null when the key is absent,
			// and that null is handed to the model.
			JSONObject licenseJson = result.getResponse().optJSONObject(LICENSE_KEY);
			license = new WelneBexLicense();
			license.fromJSONObj(licenseJson, "");
			
		} catch (Exception e) {
             e.printStackTrace();
             // Drops any partly filled license, so callers see only null on failure.
             license = null;
        }

		return license;
	}

	@Override
	protected void handleSuccess(WelneBexLicense license) {
		Log.i(TAG, "GetLicenseInfo.handleSuccess");
	}

	@Override
	protected void handleError(WelneBexLicense license) {
		
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_license;
	}

}
