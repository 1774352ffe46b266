package net.welnebex.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.NetCounterApplication;
import net.welnebex.android.service.SubmitSurveyAsyncTask;

/**
 * The application: holds the application context, the current user (UM), the net counter and an
 * in-process store for objects handed from one screen to the next by key.
 */
public class WelneBex extends Application
{
	public static final UserManager UM = new UserManager();

	private static Context context;
	private static final Map<String, Object> intentParameters = new HashMap<String, Object>();
	private static long lastParameterKey = 0;

	public NetCounterApplication netcounterApp;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();
		netcounterApp = new NetCounterApplication(this);
		SubmitSurveyAsyncTask.cleanTempFiles(this);
	}

	public static Context getContext()
	{
		return context;
	}

	/**
	 * Stores the value under a new key and returns the key, for an intent extra.
	 */
	public static String setIntentParameter(Object value)
	{
		synchronized (intentParameters)
		{
			String key = "param_" + (++lastParameterKey);
			intentParameters.put(key, value);
			return key;
		}
	}

	public static void setIntentParameter(String key, Object value)
	{
		synchronized (intentParameters)
		{
			intentParameters.put(key, value);
		}
	}

	/**
	 * Returns the value without removing it; null for a null or unknown key.
	 */
	public static Object getIntentParameter(String key)
	{
		synchronized (intentParameters)
		{
			return intentParameters.get(key);
		}
	}

	public static void removeIntentParameter(String key)
	{
		synchronized (intentParameters)
		{
			intentParameters.remove(key);
		}
	}

	/**
	 * The member who is logged in, loaded from the preferences the first time it is asked for.
	 */
	public static class UserManager
	{
		private static final String DEVICE_PREFERENCES_NAME = "WELNEBEX_DEVICE";
		private static final String UUID_KEY = "uuid";
		private User currentUser;
		// the application context the current user was loaded for
		private Context loadedFor;

		public synchronized User getCurrentUser()
		{
			if (loadedFor != context && context != null)
			{
				currentUser = User.loadFromContext(context);
				loadedFor = context;
			}
			return currentUser;
		}

		public boolean isLoggedIn()
		{
			return getCurrentUser() != null;
		}

		public synchronized void saveNewUser(User user)
		{
			currentUser = user;
			loadedFor = context;
			User.saveForContext(user, context);
		}

		public synchronized void logout()
		{
			currentUser = null;
			loadedFor = context;
			User.clearSavedUserData(context);
		}

		/**
		 * A random id for this installation, kept in preferences; hex digits only, so it goes into
		 * a query string as it is.
		 */
		public synchronized String getUuid()
		{
			SharedPreferences pref = context.getSharedPreferences(DEVICE_PREFERENCES_NAME, Context.MODE_PRIVATE);
			String uuid = pref.getString(UUID_KEY, null);
			if (uuid == null)
			{
				uuid = UUID.randomUUID().toString().replace("-", "");
				pref.edit().putString(UUID_KEY, uuid).commit();
			}
			return uuid;
		}
	}
}
