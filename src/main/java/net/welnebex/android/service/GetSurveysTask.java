/*
 * Fetches a user's open surveys and survey history, with a cached copy as a fallback. When the
 * network is up it posts the panel member ID and client version to the plain endpoint, or with
 * coordinates to the "Near" endpoint when localized mode is on and the user has a location. A good
 * reply is saved to the SD card under that endpoint's name. If the flavor's offline_support string
 * is "true", a server or network error or a missing network makes it read the saved reply instead.
 * The result is a two-element array: index 0 holds the open surveys and index 1 the history.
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
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WelneBexAsyncTask that queries web service for surveys. When task is complete, returns list
 * of surveys to registered listener.
 * 
 */
public class GetSurveysTask extends
		WelneBexAsyncTask<User, Integer, List<Survey>[]> {

	private static final String TAG = "GetSurveysTask";
	public static final String GET_SURVEYS_METHOD_NAME = "surveyanalytics.welnebex.surveys";
	/**
	 * Resolves to "surveyanalytics.welnebex.surveysNear".
	 */
	private static final String GET_LOCALIZED_SURVEYS_METHOD_NAME = GET_SURVEYS_METHOD_NAME + "Near";
	/**
	 * Off by default; together with a non-null user location it selects the Near endpoint for both
	 * the request and the cache read.
	 */
	private boolean isLocalized = false;

	public GetSurveysTask(Context context,
			IWelneBexAsyncTaskListener<List<Survey>[]> handler) {
		super(context, handler);
		
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<Survey>[] doInBackground(User... param) {
		Log.i(TAG, "GetSurveysTask.doInBackground");
		// When failed List<Survey>[0] and List<Survey>[1] are empty.	
		List<Survey>[] surveys = new List[] { new ArrayList<Survey>(),
				new ArrayList<Survey>() };
		JSONObject responseJson = null;
		String endPoint;
		boolean readFromFile=false;
		// see if this flavor of EmbeePay allows offline support
		int offlineSupportRid = ResourceFinder.getResourceId(context, R.string.class, "offline_support");
		// Any value other than the exact string "true" turns the offline fallback off.
		boolean offlineSupport = "true".equals(context.getString(offlineSupportRid));
		
		// check to make sure there is network connectivity
		if (Utils.isNetworkAvailable()){ 
	        User user = param[0];
			JSONObject json = new JSONObject();
			
			try {
				json.put("panelMemberID", user.getPanelMemberID());
				json.put("WelneBex-Client-Version", appVersion);
				if (user.getLocation() != null && isLocalized) {
					json.put("latitude", user.getLocation().getLatitude());
					json.put("longitude", user.getLocation().getLongitude());
					endPoint = GET_LOCALIZED_SURVEYS_METHOD_NAME;
				} else {
					endPoint = GET_SURVEYS_METHOD_NAME;
				}
			} catch (JSONException e) {
				// A JSON failure falls back to the plain endpoint name.
				endPoint = GET_SURVEYS_METHOD_NAME;
				e.printStackTrace();
			}
			
			String jsonString = json.toString();
			
			RestRequest request = new RestRequest();
			request.setAction(RestAction.POST);
			request.setPayload(jsonString);
			request.setObjectPath(endPoint);

			RestResult result = request.getData(null);
			
			// Location updates are stopped once the request returns whenever the user has a
			// location, even if localized mode is off.
			if(user.getLocation() != null) {
				
				LocationReceiver.stopService();
			}

			// With offline support, a server or network error skips checkNoErrors, so no error is
			// recorded here and the cached reply is used instead.
			if (offlineSupport && result.hasServerOrNetError())
			{
				readFromFile = true;
			}
			else {
				if (checkNoErrors(result)) {
					responseJson = result.getResponse();
					// The cache file is named after the endpoint, for example surveysNear for a
					// localized request, so each mode keeps its own copy.
					SDCardUtils.saveToSdcard(context, responseJson.toString(), "GET_JSON_DIR",endPoint);
				}
			}
		}
		else { // no network connectivity, read data from cache if available
			// Without offline support, a missing network records an error and both lists stay
			// empty.
			readFromFile = offlineSupport;
			if(!offlineSupport)
				setErrorMessage(context.getString(R.string.network_not_available));

		}
		if (readFromFile) {
			try{			
				// read under the name the list was saved under above
				String jsonText = SDCardUtils.readAsText(context, "GET_JSON_DIR",
						param[0].getLocation() != null && isLocalized ? GET_LOCALIZED_SURVEYS_METHOD_NAME : GET_SURVEYS_METHOD_NAME);
				responseJson = new JSONObject(jsonText);
			  }
			  catch (IOException e) {
					// Recording an error here makes the parse step below skip, so both lists stay
					// empty.
					setErrorMessage(context.getString(R.string.local_data_not_available));
					e.printStackTrace();
	 		  } catch (JSONException e) {
					setErrorMessage(context.getString(R.string.local_data_not_available));
					e.printStackTrace();
	 		  }
		}

		// Parsing runs only when no error is recorded and a reply exists, whether it came from the
		// network or the cache.
		if(!hasError() && responseJson != null) {
			if(responseJson.has("surveys")) {
		   
			 try {
				 surveys[0] = Survey.fromJSONArray(responseJson.getJSONArray("surveys"), "surveys");
				 // If "history" is missing, getJSONArray throws after surveys[0] is set, so the
				 // open surveys are kept and the history stays empty.
				 surveys[1] = Survey.fromJSONArray( responseJson.getJSONArray("history") , "history", true);
			 } catch (JSONException e) {
					Log.e(TAG, e.toString());
			 }
			
			}
		
 		}
 		
		
		return surveys;
		
    }
	
	// Returns the surveys and history read from the cached response; entries stay null
	// when the cache can't be read.
	public static List<Survey>[] getSurveyFromFile(Context context) {
		// Only the non-localized cache file is read; a missing "history" leaves index 1 null while
		// index 0 holds the open surveys.
		@SuppressWarnings("unchecked")
		List<Survey>[] surveys = new List[] { null,null };
		try{			
			String jsonText = SDCardUtils.readAsText(context, "GET_JSON_DIR", GET_SURVEYS_METHOD_NAME);
		    JSONObject responseJson = new JSONObject(jsonText);
		    surveys[0] = Survey.fromJSONArray(responseJson.getJSONArray("surveys"), "surveys");
		    surveys[1] = Survey.fromJSONArray( responseJson.getJSONArray("history") , "history", true);
		}
		catch (IOException e) {
				e.printStackTrace();
		} catch (JSONException e) {
				e.printStackTrace();
		}

	   return surveys;
   }

	
	@Override
	protected void handleSuccess(List<Survey>[] result) {
		Log.i(TAG, "GetSurveysTask.handleSuccess");
	}

	@Override
	protected void handleError(List<Survey>[] result) {
		
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_surveys;
	}

	/**
	 * Must be set before the task runs, because doInBackground reads it to pick the endpoint and
	 * the cache name.
	 */
	public void setLocalized(boolean isLocalized) {
		this.isLocalized = isLocalized;
	}

	public boolean isLocalized() {
		return isLocalized;
	}
}
