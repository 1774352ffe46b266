// Stand-in for Google's C2DM client library (C2DMBaseReceiver): the service that C2DMessaging's intents reach.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

/**
 * Handles REGISTRATION intents (stores or clears the id, then calls onRegistered, onUnregistered
 * or onError) and RECEIVE intents (onMessage). Declared in the manifest with an intent filter for
 * both actions.
 */
public abstract class C2DMBaseReceiver extends IntentService {
    private static final String TAG = "C2DMBaseReceiver";

    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    public void onRegistered(Context context, String registrationId) throws IOException {
    }

    public void onUnregistered(Context context) {
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (C2DMessaging.REGISTRATION_INTENT.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra(C2DMessaging.EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(C2DMessaging.EXTRA_ERROR);
            if (intent.getStringExtra(C2DMessaging.EXTRA_UNREGISTERED) != null) {
                C2DMessaging.setRegistrationId(context, "");
                onUnregistered(context);
            } else if (error != null) {
                C2DMessaging.setRegistrationId(context, "");
                onError(context, error);
            } else {
                C2DMessaging.setRegistrationId(context, registrationId);
                try {
                    onRegistered(context, registrationId);
                } catch (IOException e) {
                    Log.e(TAG, "Registration failed", e);
                }
            }
        } else if (C2DMessaging.RECEIVE_INTENT.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }
}
