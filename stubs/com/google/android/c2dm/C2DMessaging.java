// Stand-in for Google's C2DM client library (C2DMessaging): no push service; register hands out a locally made id.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Keeps the registration id and the user's "unregistered" choice in preferences. Register and
 * unregister answer at once, as the push service would later: a REGISTRATION intent goes to the
 * app's service whose intent filter takes it (a C2DMBaseReceiver), carrying a new id or the
 * "unregistered" extra.
 */
public class C2DMessaging {
    static final String REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String TAG = "C2DMessaging";
    private static final String PREFERENCES = "com.google.android.c2dm";
    private static final String KEY_REGISTRATION_ID = "dm_registration";
    private static final String KEY_UNREGISTERED = "push_unregistered";

    public static void register(Context context, String senderId) {
        prefs(context).edit().putBoolean(KEY_UNREGISTERED, false).commit();
        Intent intent = new Intent(REGISTRATION_INTENT);
        intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        deliver(context, intent);
    }

    public static void unregister(Context context) {
        prefs(context).edit().putBoolean(KEY_UNREGISTERED, true).remove(KEY_REGISTRATION_ID).commit();
        Intent intent = new Intent(REGISTRATION_INTENT);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        deliver(context, intent);
    }

    /** The current registration id, "" when there is none. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    /** True after the user chose to unregister, until the next register. */
    public static boolean isPushUnregistered(Context context) {
        return prefs(context).getBoolean(KEY_UNREGISTERED, false);
    }

    static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static void deliver(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            Log.w(TAG, "No service takes " + intent.getAction());
            return;
        }
        ServiceInfo service = services.get(0).serviceInfo;
        intent.setClassName(service.packageName, service.name);
        context.startService(intent);
    }
}
