/*
 * Startup screen that waits briefly and then routes the user. It goes to Home when a user is
 * logged in and to Login otherwise. If the autologin string resource is "true" and no one is
 * logged in, it first registers an auto-login user. The handler field doubles as a not-yet-routed
 * flag: onResume posts the delayed run only while it is set, onPause cancels the pending post, and
 * routing clears it so a later resume does nothing.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.tapjoy.TapjoyConnect;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBex;
import net.welnebex.android.locationservice.LocationService;
import net.welnebex.android.model.User;
import net.welnebex.android.service.RegisterTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.embee_pay.R;

public class Splash extends WelneBexActivity implements Runnable, WelneBexAsyncTask.IWelneBexAsyncTaskListener<User> {
	/**
	 * Delay in milliseconds before routing.
	 */
	private static final int timerDuration = 200;
	private RegisterTask registerTask;
	private Handler handler;

	public void run() {
		runNextActivity();
		handler=null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		handler = new Handler();

		Intent intent = getIntent();
		String action = intent.getAction();
		String data=intent.getDataString();

		if (Intent.ACTION_VIEW.equals(action)) {
			Log.d("SURVEY",data);
		}

		TapjoyConnect.getTapjoyConnectInstance(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (handler != null) {
			LocationService ls = new LocationService(this);
			ls.getLastKnownLocation();
			handler.postDelayed(this, timerDuration);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (handler != null) {
			handler.removeCallbacks(this);
		}
	}

	private void runNextActivity() {
		handler = null;

		// The resource is looked up by name; only the exact string "true" turns on auto-login.
		String autoLogin = getString(ResourceFinder.getResourceId(this, R.string.class, "autologin"));
		boolean isAutoLogin = "true".equals(autoLogin);
		
		if (isAutoLogin && !WelneBex.UM.isLoggedIn()) {
			// Register an auto-login user keyed by the device id
			User newUser = new User();
			newUser.setFirstName("AutoLogin");
			newUser.setLastName("AutoLogin");
			// The device id from the user manager serves as the email of the registered account.
			newUser.setEmail(WelneBex.UM.getUuid());
			newUser.setPassword("123");

			registerTask = new RegisterTask(this, this);
			registerTask.setIsActive(true);
			registerTask.execute(newUser);
		} else if (WelneBex.UM.isLoggedIn()) {
				Intent intent = new Intent(this, Home.class);
				startActivity(intent);
		} else {
			Intent intent = new Intent(this, Login.class);
			startActivity(intent);
		}

		// The splash finishes at once except when auto-login registration is pending; in that case
		// asyncTaskCompleted finishes it.
		if(!isAutoLogin || WelneBex.UM.isLoggedIn())
			finish();
	}

	public void asyncTaskCompleted(Object sender, User registeredUser, boolean hasError) {
		if (registerTask == sender) {
			// After a registration error no next screen is opened, but the splash still closes.
			if(!hasError){
					Intent intent = new Intent(Splash.this, Home.class);
					startActivityForResult(intent, 0);
			}

			registerTask = null;					

			finish();
		}
	}
}
