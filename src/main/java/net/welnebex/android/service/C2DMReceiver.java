package net.welnebex.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

import net.welnebex.android.DeviceRegistrar;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.Surveys;

import org.json.JSONObject;

/**
 * Receive updates from Android C2D Messaging, e.g. registrationID updates
 * and survey notifications.
 */
public class C2DMReceiver extends C2DMBaseReceiver {
    private static final String TAG = "C2DMReceiver";

    // activity to notify about incoming surveys (kept across instances: each message gets a new one)
    private static IPushNotified mLastActivity;
    
    /**
     * Facilitates talk between C2DMService and instantiating Activity once instantiated
     */
    public static C2DMReceiver getService() {
        // Null before the service has been constructed and after onDestroy.
        return sC2DMReceiver;
    }
    
    /**
     * Sets the current activity in order to communicate survey notifications
     */
    public static void setLastActivity(IPushNotified context) {
    	// While this is set, surveys go to the activity and no status bar notification is posted.
    	mLastActivity = context;
    }
    
    // Reference to the running service instance.
    private static C2DMReceiver sC2DMReceiver = null;

    public C2DMReceiver() {
        // account that sends the C2DM messages
        super("c2dm-sender@mail.example");
        // Publishes the running instance for getService.
        sC2DMReceiver = this;
    }
    
    @Override
    public void onDestroy() {
		// Cleared first so getService never hands out a destroyed instance.
		sC2DMReceiver = null;
    	super.onDestroy();
    }
    
    @Override
    public void onRegistered(Context context, String registration) {
        DeviceRegistrar.registerWithServer(context, registration);
    }

    @Override
    public void onUnregistered(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("C2DM Storage", Context.MODE_PRIVATE);
	    // The stored ID may be null if none was saved; it is passed on as is.
	    String deviceRegistrationID = prefs.getString("deviceRegistrationID", null);
        DeviceRegistrar.unregisterWithServer(context, deviceRegistrationID);
    }
    

    @Override
    public void onError(Context context, String errorId) {
        // The error id is not forwarded; listeners only get a refresh broadcast.
        context.sendBroadcast(new Intent("com.google.ctp.UPDATE_UI"));
    }

    @Override
    public void onMessage(Context context, Intent intent) {
    	Bundle extras = intent.getExtras();
    	if (extras != null) {
    		// "aps" holds a JSON string. Only payloads carrying an "su" survey id are handled;
    		// alert.action-loc-key becomes the title and alert.body the text.
    		String result = (String)intent.getExtras().get("aps");
    		String debug = (String)intent.getExtras().get("debug");
    		if (result != null) {
    			if (result != null) {
    				try {
    					JSONObject jsonObj = new JSONObject(result);
    					if (jsonObj != null && jsonObj.has("su")) {
    						String title = jsonObj.getJSONObject("alert").getString("action-loc-key");
    						String body = jsonObj.getJSONObject("alert").getString("body");
                            int suId = jsonObj.getInt("su");
                            // The survey carries only its ID; Surveys finds the rest by it.
                            Survey survey = new Survey();
                            survey.setSurveyID(suId);
    		        		final IPushNotified activity = mLastActivity;
    		        		if (activity != null) {
    		        			// the dialog is built on the main thread, not this worker
    		        			new Handler(Looper.getMainLooper()).post(new Runnable() {
    		        				public void run() {
    		        					activity.surveyNotification(body, title, survey);
    		        				}
    		        			});
    		        		} else {
    	                		Intent notificationIntent = new Intent(context, Surveys.class);
                                notificationIntent.putExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, true).putExtra(Surveys.EXTRA_SURVEY_ID, survey.getSurveyID());
    	                		Utils.generateNotification(context,body,title,notificationIntent); 
    	                	}
    		        	}
    	        	} catch (Exception e) {
    	        		// Malformed JSON or missing alert fields drop the message after logging.
    	        		Log.e(TAG,e.toString());
    	        	}
    			}
    		}
    	}
       
    }
}
