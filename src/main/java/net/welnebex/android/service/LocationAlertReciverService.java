/*
 * Handles proximity alerts as an IntentService, so onHandleIntent already runs on a worker thread
 * and the blocking POST is made inline. The type extra picks which handler runs. Survey alerts
 * follow the same flow as LocationAlertReceiver: start the survey on the server, notify, then
 * record the started pair. The extra keys, preference file and key scheme match the receiver's, so
 * a pair recorded by either path is skipped by both.
 */
package net.welnebex.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.util.Log;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.Surveys;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationAlertReciverService extends IntentService {

	public static final String EXTRA_LOCATION_ID = "LocationAlertReceiver_EXTRA_LOCATION_ID";
	public static final String EXTRA_LOCATION_SURVEY_ID = "LocationAlertReceiver_EXTRA_LOCATION_SURVEY_ID";
	public static final String EXTRA_DISPLAYVALUE = "LocationAlertReceiver_DISPLAYVALUE";
	/**
	 * Chooses the handler in onHandleIntent and is compared against the LocationAlert type
	 * constants.
	 */
	public static final String EXTRA_TYPE = "LocationAlertReceiver_EXTRA_TYPE";

	public static final String PREF_NAME_STARTED_LOCATION_SURVEYS = "PREF_NAME_STARTED_LOCATION_SURVEYS";

	private static final String METHOD_NAME = "surveyanalytics.welnebex.startUserDefinedLocationSurvey";
	public LocationAlertReciverService(String name) {
		super(name);
	}

	/**
	 * Android creates services through a public no-argument constructor; the string names the
	 * worker thread.
	 */
	public LocationAlertReciverService() {
		super("net.welnebex.android.service.LocationAlertReciverService");
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("LocationAlert","Got location alert");
		boolean isEntering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
		String type  = intent.getStringExtra(EXTRA_TYPE);
		
		// equals is called on the constant, so a missing type (null) matches nothing and the
		// intent is dropped.
		if (LocationAlert.SURVEY_LOCATION_ALERT.equals(type)) {
			handleSurveyAlert(intent, isEntering);
	
		} else if (LocationAlert.ACC_LOCATION_ALERT.equals(type)) {
			handleAccAlert(intent, isEntering);
		}
	}
	
	private void handleAccAlert(Intent intent, boolean isEntering) {
	}

	private void handleSurveyAlert(Intent intent, boolean isEntering) {
		// Leaving events are ignored, and an absent proximity extra counts as leaving.
		if (isEntering) {		
			int placeID  = intent.getIntExtra(EXTRA_LOCATION_ID,0);
			long surveyId  = intent.getLongExtra(Surveys.EXTRA_SURVEY_ID,0);
			long locationSurveyId  = intent.getLongExtra(EXTRA_LOCATION_SURVEY_ID,0);
			String displayValue  = intent.getStringExtra(EXTRA_DISPLAYVALUE);
			
			LocationAlert tempAlert = new LocationAlert();
			tempAlert.setId(placeID);
			tempAlert.setLocationSurveyID(locationSurveyId);
			
			// This is the same key LocationAlertReceiver builds from the same two ids, so both
			// paths check one entry.
			String uniqueKeyForAlert = tempAlert.getUniqueKeyForAlert();
			
			SharedPreferences prefs = getSharedPreferences(PREF_NAME_STARTED_LOCATION_SURVEYS,Context.MODE_PRIVATE);
			
			if (!prefs.getBoolean(uniqueKeyForAlert, false)) {
				// Nothing is shown or recorded unless the server accepts, so a failed attempt is
				// retried on the next entry.
				if (startLocationSurvey(placeID, locationSurveyId)){
					NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					
					Intent notificationIntent = new Intent(this, Surveys.class);
					notificationIntent.putExtra(Surveys.EXTRA_SURVEY_ID, surveyId);
					notificationIntent.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, isEntering );
					notificationIntent.putExtra(Surveys.SURVEYS_ARE_LOCALIZED, false);
					notificationIntent.putExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, true);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The place id is both the request code and the notification id, so a newer
					// alert for the place replaces the shown one and its extras.
					PendingIntent pi = PendingIntent.getActivity(this, placeID, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
					Notification note=new Notification(R.drawable.appicon,
							String.format("Location survey: %s",displayValue),
							System.currentTimeMillis());

					note.setLatestEventInfo(this, 
							String.format("Location survey: %s",displayValue),
							"Click to the take the survey now!",
							pi);
					
					note.defaults|=Notification.DEFAULT_SOUND;
					note.flags|=Notification.FLAG_AUTO_CANCEL;

					mgr.notify(placeID,note);
					
					// Written only after a successful start, using commit on this worker thread.
					SharedPreferences.Editor edt = prefs.edit();
					edt.putBoolean(uniqueKeyForAlert, true);
					edt.commit();
					
				}
			}
		}
	}
	/**
	 * Synchronous POST. Returns true only when the result has no error; with no member logged in
	 * nothing is sent and it returns false.
	 */
	public boolean startLocationSurvey(long placeID, long locationSurveyId) {
		// The current user is read at call time; with no user, no request is made.
		User user = WelneBex.UM.getCurrentUser();
		if (user == null)
			return false;
		
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
	    	json.put("placeID", placeID);
	    	json.put("locationSurveyID", locationSurveyId);
	    } catch (JSONException e) {
	    }
	    String jsonString = json.toString();
        
        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        request.setObjectPath(METHOD_NAME);
        RestResult result = request.getData(null);
		return !result.hasError();
	}
	
	protected boolean checkNoErrors(RestResult result)
    {
        return !result.hasError();
    }

}
