/*
 * For a logged-in member, restores background work on a worker thread. It re-arms the alarm that
 * fetches location alerts when the member's license allows live hyperlocal surveys, enables data
 * collection and re-establishes push registration. With no current user it does nothing.
 */
package net.welnebex.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;

import net.welnebex.android.DeviceRegistrar;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.WelneBexActivity;

public class OnBootReceive extends IntentService {
	
	private static final String TAG = "OnBootReceive";

	public OnBootReceive() {
		super("net.welnebex.android.service.OnBootReceive");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "In Boot Receiver Service");
        User user = WelneBex.UM.getCurrentUser();
        if (user != null) {
        	if (user.getLicense() != null && user.getLicense().isLiveHyperLocalSurveys())
        		LocationAlert.setAlramForFetchingLocationAlert(OnBootReceive.this, true);
        	WelneBexActivity.enableDataCollection(OnBootReceive.this);
        	// Skipped when push is marked unregistered; an empty registration id starts a new
        	// registration, and an existing id is sent to the server only if it has not been sent
        	// yet.
        	if (!C2DMessaging.isPushUnregistered(OnBootReceive.this)) {
        		String pushRegisterId = C2DMessaging.getRegistrationId(OnBootReceive.this);
        		if ("".equals(pushRegisterId))
        			C2DMessaging.register(OnBootReceive.this, "push-sender@mail.example");
        		else if (!DeviceRegistrar.isPushTokenSentToServer(OnBootReceive.this))
        			DeviceRegistrar.registerWithServer(OnBootReceive.this, pushRegisterId);
        	}
        }
	}

}
