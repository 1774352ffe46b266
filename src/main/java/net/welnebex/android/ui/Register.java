/*
 * Collects a first name, last name, email and password into a pending User, either from the form
 * or from Facebook profile details, then opens the data-collection opt-in screen for a result. The
 * opt-in answer sets both metering flags on that pending user and starts a RegisterTask. When the
 * task completes without error, Home is opened, the flags are copied onto the current user from
 * WelneBex.UM and saved, and this screen finishes. Only one registration task is kept at a time.
 * It is marked active while the screen is resumed, inactive while paused, and cancelled on
 * destroy.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.util.List;

import net.welnebex.android.FacebookHelper;
import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.model.User;
import net.welnebex.android.service.RegisterTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.android.ui.invite.FbFriend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the Registration screen for creating a new user.
 */
public class Register extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<User>, FacebookHelper.FacebookHelperCallback {  
	/**
	 * Request code that routes the opt-in screen's answer back into onActivityResult.
	 */
	private static final int REQ_SHOW_OPTIN = 1;
	/**
	 * Running registration task, or null when none; a non-null value blocks a second registration
	 * and identifies this task's completion callback.
	 */
	private RegisterTask registerTask = null;	
	/**
	 * Pending user built by validate or authorized; it carries the opt-in choice until
	 * registration completes.
	 */
	private User user = null;
	private static final String TAG = "Register";
	private FacebookHelper facebookHelper;
	@Override
	public void asyncTaskCompleted(Object sender, User result, boolean hadError) {
		// Completion callbacks from any other sender are ignored.
		if (registerTask == sender)
		{
			if (hadError == false)
			{
				Intent myIntent = new Intent(this, Home.class);
				startActivity(myIntent);
				
				// The opt-in flags are copied from the pending user onto whichever user
				// WelneBex.UM reports as current, and that user is the one saved.
				User newUser = WelneBex.UM.getCurrentUser();
				newUser.setAllowAppMetering(user.isAllowAppMetering() );
				newUser.setAllowNetMetering(user.isAllowNetMetering() );
				User.saveForContext(newUser, this);
				
				finish();
			}
			
			// Cleared on success and on error alike, so after a failed registration the user can
			// register again.
			registerTask = null;					
		}		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Every result goes to the Facebook helper first, when one exists, so its login flow can
		// finish and report through authorized.
		if(facebookHelper!=null)facebookHelper.authorizeCallback(requestCode, resultCode, data);
		// Only the opt-in request with a data intent continues; the result code is not checked,
		// and a null intent starts no registration.
		if (requestCode == REQ_SHOW_OPTIN && data!=null)
		{
			boolean accepted = data.getBooleanExtra(DataCollectOptIn.EXTRA_ACCEPTED, false);
			
			//Register the Dialog's chosen Value:
			user.setAllowAppMetering(accepted );
			// The single accepted answer sets both app and net metering.
			user.setAllowNetMetering(accepted );	
			
			//Fire the Registration:
			registerUser();
		}
		super.onActivityResult(requestCode, resultCode, data);		
	}
	public void loginWithFacebook(View v){
		
		// The helper is created on the first Facebook tap and reused for later taps.
		if(facebookHelper==null)facebookHelper = new FacebookHelper( this,this);
		facebookHelper.authenticate();
	}
	/**
	 * On valid input, hides the keyboard and shows the opt-in screen; registration itself starts
	 * only once the opt-in result arrives.
	 */
	public void onClickRegister(View view) {
		// validate
		user = validate();
		if (user != null)
		{
			View v = findViewById(R.id.registerContainer);
			Utils.hideSoftKeyboard(v);
						
			// show data collection option dialog
			showOptin();
		}
	}

	private void showOptin() {
		Intent myIntent = new Intent(this, DataCollectOptIn.class);
		startActivityForResult(myIntent,REQ_SHOW_OPTIN);
	}
	
	private void registerUser() 
	{
		// A second request while a task is pending is logged and dropped.
		if (registerTask != null)
		{
			Log.e(TAG, "Register button clicked while another register operation is going on");
			return;
		}
		
		registerTask = new RegisterTask(this, this);
		// Marked active because the screen is in the foreground, matching the toggling in onResume
		// and onPause.
		registerTask.setIsActive(true);
		registerTask.execute(user);
	}
	
	public void onClickRegistered(View view) {
		Intent myIntent = new Intent(this, Login.class);
		startActivity(myIntent);
		finish();
	}
	 @Override
	    protected void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.register);
	         
	        
	        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
			actionBar.setTitle(R.string.create_account);
			setHomeAction(actionBar);
			
			EditText firstNameEdit = (EditText) findViewById(R.id.edit_firstName);
			firstNameEdit.requestFocus();
	    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();	
		if (registerTask != null)
		{
			registerTask.cancelTask();
			registerTask = null;
		}
	}

	/**
	 * Checks the fields in order and stops at the first failure, showing a centred toast, focusing
	 * a field and returning null. For example, with a filled first name and an empty last name, it
	 * shows register_validLastName and returns null. On success it returns a new User holding all
	 * four values.
	 */
	private User validate() {
		User newUser = new User();

		EditText editField = (EditText) findViewById(R.id.edit_firstName);
		String firstName = editField.getText().toString();
		if (Utils.stringIsNullOrEmpty(firstName)) {
			Toast toast = Toast.makeText(this, R.string.register_validFirstName,	Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			editField.requestFocus();
			return null;
		}
		newUser.setFirstName(firstName);

		editField = (EditText) findViewById(R.id.edit_lastName);
		String lastName = editField.getText().toString();
		if (Utils.stringIsNullOrEmpty(lastName)) {
			Toast toast = Toast.makeText(this, R.string.register_validLastName,	Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			editField.requestFocus();
			return null;
		}
		newUser.setLastName(lastName);

		editField = (EditText) findViewById(R.id.edit_email);
		String email = editField.getText().toString();
		// The email must be non-empty and also pass Utils.isValidEmail.
		boolean isValidEmail = (!Utils.stringIsNullOrEmpty(email)) && Utils.isValidEmail(email);
		if (!isValidEmail) {
			Toast toast = Toast.makeText(this, R.string.register_validEmail, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			editField.requestFocus();
			return null;
		}
		newUser.setEmail(email);

		editField = (EditText) findViewById(R.id.edit_password);
		String password = editField.getText().toString();
		if (Utils.stringIsNullOrEmpty(password)) {
			Toast toast = Toast.makeText(this, R.string.register_validPassword, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			editField.requestFocus();
			return null;
		}

		EditText editConfirm = (EditText) findViewById(R.id.edit_confirm);
		String confirmPassword = editConfirm.getText().toString();
		// compareTo equal to zero means an exact, case-sensitive match, so "abc" and "ABC" fail.
		boolean matches = (!Utils.stringIsNullOrEmpty(confirmPassword))	&& (password.compareTo(confirmPassword) == 0);
		if (!matches) {
			Toast toast = Toast.makeText(this, R.string.register_passwordMustMatch,Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			editField.requestFocus();
			return null;
		}
		
		Button registerButton = (Button)findViewById(R.id.button_Register);
		// After all checks pass, focus moves to the Register button.
		registerButton.requestFocus();
		
		newUser.setPassword(password);

		return newUser;
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// A task still running when the screen returns is marked active again.
		if (registerTask != null)
		{
			registerTask.setIsActive(true);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();	
		if (registerTask != null)
		{
			// While paused, any running task is marked inactive.
			registerTask.setIsActive(false);
		}
	}
	private void showDataCollectionOptin()
	{
		// show data collection option dialog
		Intent myIntent = new Intent(this, DataCollectOptIn.class);
		startActivityForResult(myIntent,REQ_SHOW_OPTIN);
	}
	@Override
	public void gotFriendList(List<FbFriend> frdList, String errorString) {}
	@Override
	public void authorized(String userDetail, String errorString) {
		try {
			JSONObject userDetailJson = new JSONObject(userDetail);
			user = new User();
			user.setFirstName(userDetailJson.getString("first_name"));
			user.setLastName(userDetailJson.getString("last_name"));
			user.setEmail(userDetailJson.getString("email"));
			user.setPassword(userDetailJson.getString("id"));
			showOptin();
		} catch (JSONException e) {
			Toast.makeText(this, "Unable to get your detail form facbook.", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
	}
	@Override
	public void batchPosted(List<FbFriend> list, String errorString) {}
}
