/*
 * Reacts to a proximity alert broadcast. When the device enters a place, it asks the server to
 * start the linked location survey. If that succeeds, it posts a notification that opens the
 * Surveys screen and records the place and location survey pair in a preference file, so later
 * entries for that pair are skipped. onReceive makes the check on the main thread. It then hands
 * the blocking POST in startLocationSurvey, the notification and the preference write to a worker
 * thread, which also ends the broadcast.
 */
package net.welnebex.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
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

public class LocationAlertReceiver extends BroadcastReceiver {
	public static final String EXTRA_LOCATION_ID = "LocationAlertReceiver_EXTRA_LOCATION_ID";
	public static final String EXTRA_LOCATION_SURVEY_ID = "LocationAlertReceiver_EXTRA_LOCATION_SURVEY_ID";
	public static final String EXTRA_DISPLAYVALUE = "LocationAlertReceiver_DISPLAYVALUE";

	/**
	 * The service class uses the same file name, extra keys and key scheme, so both share one
	 * record of started surveys.
	 */
	public static final String PREF_NAME_STARTED_LOCATION_SURVEYS = "PREF_NAME_STARTED_LOCATION_SURVEYS";

	private static final String METHOD_NAME = "surveyanalytics.welnebex.startUserDefinedLocationSurvey";

	@Override
	public void onReceive(Context cntx, Intent intent) {
		Log.d("LocationAlert","Got location alert");
		// Exit events carry false, and a missing extra also reads as false, so only entries go on.
		boolean isEntering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
		if (isEntering) {		
			// Missing id extras read as 0.
			int placeID  = intent.getIntExtra(EXTRA_LOCATION_ID,0);
			long surveyId  = intent.getLongExtra(Surveys.EXTRA_SURVEY_ID,0);
			long locationSurveyId  = intent.getLongExtra(EXTRA_LOCATION_SURVEY_ID,0);
			String displayValue  = intent.getStringExtra(EXTRA_DISPLAYVALUE);
			
			LocationAlert tempAlert = new LocationAlert();
			tempAlert.setId(placeID);
			tempAlert.setLocationSurveyID(locationSurveyId);
			
			// LocationAlert derives this key from the place id and location survey id set just
			// above, and it names the pair in the preference file.
			String uniqueKeyForAlert = tempAlert.getUniqueKeyForAlert();
			
			SharedPreferences prefs = cntx.getSharedPreferences(PREF_NAME_STARTED_LOCATION_SURVEYS,Context.MODE_PRIVATE);
			
			if (!prefs.getBoolean(uniqueKeyForAlert, false)) {
				// The blocking POST runs on a worker thread. goAsync keeps the broadcast alive
				// until it ends.
				final PendingResult pendingResult = goAsync();
				new Thread() {
					@Override
					public void run() {
				// When the POST fails or no member is logged in, nothing is shown and no key is
				// written, so a later entry for the same place tries again.
				if (startLocationSurvey(placeID, locationSurveyId)){
					NotificationManager mgr = (NotificationManager) cntx.getSystemService(Context.NOTIFICATION_SERVICE);
					
					Intent notificationIntent = new Intent(cntx, Surveys.class);
					notificationIntent.putExtra(Surveys.EXTRA_SURVEY_ID, surveyId);
					notificationIntent.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, isEntering );
					notificationIntent.putExtra(Surveys.SURVEYS_ARE_LOCALIZED, false);
					notificationIntent.putExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, true);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// placeID serves as the request code here and as the notification id below, so
					// a new alert for the same place replaces the older notification, and
					// FLAG_UPDATE_CURRENT refreshes the extras of its PendingIntent.
					PendingIntent pi = PendingIntent.getActivity(cntx, placeID, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
					// A null displayValue formats through %s as the text null.
					Notification note=new Notification(R.drawable.appicon,
							String.format("Location survey: %s",displayValue),
							System.currentTimeMillis());

					note.setLatestEventInfo(cntx, 
							String.format("Location survey: %s",displayValue),
							"Click to the take the survey now!",
							pi);
					
					note.defaults|=Notification.DEFAULT_SOUND;
					// AUTO_CANCEL removes the notification once it is tapped.
					note.flags|=Notification.FLAG_AUTO_CANCEL;

					mgr.notify(placeID,note);
					
					// The key is recorded only after the notification is posted; commit writes
					// synchronously, which is acceptable on this worker thread.
					SharedPreferences.Editor edt = prefs.edit();
					edt.putBoolean(uniqueKeyForAlert, true);
					edt.commit();
					
				}
				// Runs after either outcome of startLocationSurvey, releasing the broadcast held
				// by goAsync.
				pendingResult.finish();
					}
				}.start();
			}
		}
	}
	
	/**
	 * Blocking POST. Returns true only when the server result has no error; with no member logged
	 * in nothing is sent and it returns false.
	 */
	public boolean startLocationSurvey(long placeID, long locationSurveyId) {
		User user = WelneBex.UM.getCurrentUser();
		if (user == null)
			return false;
		JSONObject json = new JSONObject();
		try {
			// With placeID 12 and locationSurveyId 7, the body is a JSON object holding the member
			// id, placeID 12 and locationSurveyID 7; a JSONException is ignored and whatever was
			// put is sent.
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
