/*
 * Sends a device's push registration id to a server on a background thread, or withdraws it, and
 * reports the result to the app as a broadcast intent whose STATUS_EXTRA holds one of the status
 * codes below. Both register and unregister go through makeRequest, which builds the same form
 * parameters and passes them, with the stored account name, to AppEngineClient. A private
 * preference file is shared by every method: a successful registration stores the id and sets the
 * sent-to-server flag, and a successful unregistration removes the id.
 */
package net.welnebex.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Helper class to manage device registration with the server. Two methods
 * are provided:
 * 
 * <ul>
 * <li>registerWithServer that will register an account for this device.
 * <li>unregisterWithServer that will unregister an account for this device.
 * </ul>
 */

public class DeviceRegistrar {

	/**
	 * Receivers of the UPDATE_UI broadcast read these values from STATUS_EXTRA and compare them
	 * with these constants.
	 */
	public static final int REGISTERED_STATUS = 1;
	public static final int AUTH_ERROR_STATUS = 2;
	public static final int UNREGISTERED_STATUS = 3;
	public static final int AUTH_CANCELED_STATUS = 4;
	public static final int ERROR_STATUS = 5;

	public static final String STATUS_EXTRA = "Status";

	private static final String REGISTER_PATH = "/register";
	private static final String UNREGISTER_PATH = "/unregister";

	private static final String TAG = "DeviceRegistrar";

	public static final String SENDER_ID = "sender@pushsender.example";

	/**
	 * This preference file holds accountName, deviceRegistrationID and the sent-to-server flag.
	 * Every method here opens it with MODE_PRIVATE.
	 */
	public static final String PERSISTENT_STORAGE = "C2DM Storage";
	
	private static final String PUSH_TOKEN_SENT_TO_SERVER = "PushTokenSentToServer";

	/**
	 * Pass the registration information to the app engine app, using
	 * authenticated http.
	 * 
	 * Another thread executes the request, so the UI is not blocked.
	 */
	public static void registerWithServer(final Context context,
			final String deviceRegistrationID) {
		new Thread(new Runnable() {
			public void run() {
				// The intent is built before the request so that each path, including the
				// exception paths, broadcasts the same action with some status.
				Intent updateUIIntent = new Intent("com.google.ctp.UPDATE_UI");
				try {
					HttpResponse res = makeRequest(context,
							deviceRegistrationID, REGISTER_PATH);

					// The progress dialog is hidden once a response arrives, and each catch block
					// hides it too, so it is dismissed whatever the outcome.
					Utils.hideStaticProgressDialog();

					// Only a 200 stores the id and sets the flag. A 400 maps to AUTH_ERROR_STATUS,
					// and any other code, such as 500, is logged and maps to ERROR_STATUS.
					if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						SharedPreferences settings = context
								.getSharedPreferences(PERSISTENT_STORAGE, Context.MODE_PRIVATE);
						final SharedPreferences.Editor editor = settings
								.edit();
						editor.putString("deviceRegistrationID",
								deviceRegistrationID);
						editor.putBoolean(PUSH_TOKEN_SENT_TO_SERVER, true);
						// commit writes synchronously, so the flag is already stored when the
						// broadcast below reaches its receivers.
						editor.commit();

						updateUIIntent.putExtra(STATUS_EXTRA, REGISTERED_STATUS);
					} else if (res.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
						updateUIIntent.putExtra(STATUS_EXTRA, AUTH_ERROR_STATUS);
					} else {
						Log.w(TAG, "Registration error "
								+ res.getStatusLine().getStatusCode());
						updateUIIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
					}
					context.sendBroadcast(updateUIIntent);
				} catch (AppEngineClient.PendingAuthException pae) {
					Log.w(TAG, "Registration canceled "
							+ pae.getMessage());
					updateUIIntent.putExtra(STATUS_EXTRA, AUTH_CANCELED_STATUS);
					Utils.hideStaticProgressDialog();
					context.sendBroadcast(updateUIIntent);
				} catch (Exception e) {
					Log.w(TAG, "Registration error " + e.getMessage());
					updateUIIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
					Utils.hideStaticProgressDialog();
					context.sendBroadcast(updateUIIntent);
				}
			}
		}).start();
	}
	
	public static boolean isPushTokenSentToServer(Context cntx){
		SharedPreferences settings =  cntx.getSharedPreferences (PERSISTENT_STORAGE, Context.MODE_PRIVATE);
		// Returns false when no registration has succeeded yet, or after
		// resetPushTokenSentToServer.
		return settings.getBoolean (PUSH_TOKEN_SENT_TO_SERVER, false);
	}
	
	public static void resetPushTokenSentToServer (Context cntx){
		SharedPreferences settings =  cntx.getSharedPreferences (PERSISTENT_STORAGE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = settings.edit ();
		edt.putBoolean(PUSH_TOKEN_SENT_TO_SERVER, false);
		edt.commit ();
	}

	/**
	 * Pass the unregistration information to the app engine app, using
	 * authenticated http.
	 * 
	 * Another thread executes the request, so the UI is not blocked.
	 */
	public static void unregisterWithServer(final Context context,
			final String deviceRegistrationID) {
		new Thread(new Runnable() {
			public void run() {
				Intent updateUIIntent = new Intent("com.google.ctp.UPDATE_UI");
				
				try {
					HttpResponse res = makeRequest(context,
							deviceRegistrationID, UNREGISTER_PATH);
					
					Utils.hideStaticProgressDialog();
					
					// Unlike registration, unregistration has no separate case for a 400: every
					// code other than 200 gives ERROR_STATUS.
					if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						SharedPreferences settings = context
								.getSharedPreferences(PERSISTENT_STORAGE, Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.remove("deviceRegistrationID");
						editor.commit();

						updateUIIntent.putExtra(STATUS_EXTRA, UNREGISTERED_STATUS);
					} else {
						Log.w(TAG, "Unregistration error "
								+ res.getStatusLine().getStatusCode());
						updateUIIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
					}
					
				} catch (Exception e) {
					updateUIIntent.putExtra(STATUS_EXTRA, ERROR_STATUS);
					Utils.hideStaticProgressDialog();
					
					Log.w(TAG, "Unegistration error " + e.getMessage());
				}
				
				// The broadcast is sent once after the try and catch, so success and failure both
				// reach receivers.
				context.sendBroadcast(updateUIIntent);
			}
		}).start();
	}

	/**
	 * Make the http request to the app engine application.
	 */
	private static HttpResponse makeRequest(Context context,
			String deviceRegistrationID, String urlPath) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(
				PERSISTENT_STORAGE, Context.MODE_PRIVATE);
		// This is null when no account name has been stored, and it is passed to AppEngineClient
		// as is.
		String accountName = settings.getString("accountName", null);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("devregid", deviceRegistrationID));
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// When ANDROID_ID is unavailable the deviceId parameter is left out, so the server
		// receives only devregid and deviceName.
		if (deviceId != null) {
			params.add(new BasicNameValuePair("deviceId", deviceId));
		}
		params.add(new BasicNameValuePair("deviceName",
				isTablet(context) ? "Tablet" : "Phone"));

		AppEngineClient client = new AppEngineClient(context, accountName);

		return client.makeRequest(urlPath, params);
	}

	static boolean isTablet(Context context) {
		// The SCREENLAYOUT_SIZE_XLARGE bit decides the result. An xlarge layout (size 4) gives 4 &
		// 4 = 4, so the device is a tablet. A large layout (size 3) gives 3 & 4 = 0, so it is sent
		// as a phone.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
}
