/*
 * Logs a member in on a background thread. It posts the user's own JSON plus the client version to
 * the login method and parses a successful response into a new User. handleSuccess then stores
 * that user through the user manager.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends WelneBexAsyncTask<User, Integer, User>
{
	private static final String TAG = "LoginTask";
	
	private static final String LOGIN_USER_METHOD_NAME = "surveyanalytics.welnebex.login";

	public LoginTask(Context context, IWelneBexAsyncTaskListener<User> handler)
	{
		super(context, handler);
	}

	@Override
	protected User doInBackground(User... params)
	{
		Log.i(TAG,"LoginTask.doInBackground");
		
		// Expects the user as the first argument; calling with none throws.
		User user = params[0];
		User resultUser = null;
		
		JSONObject json = user.toJSONObj();

		try {
			// A failed put is only logged, and the request still goes out without the version.
			json.put("WelneBex-Client-Version", appVersion);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(json.toString());
		request.setObjectPath(LOGIN_USER_METHOD_NAME);
		RestResult result = request.getData(null);

		// Any server error returns null; otherwise the result is a fresh User filled from the
		// response.
		if (checkNoErrors(result))
		{
			JSONObject jsonObj = result.getResponse();
			resultUser = new User();
			resultUser.fromJSONObj(jsonObj, null);
		}
		return resultUser;
	}
	
	@Override
	protected void handleSuccess(User user)
	{
		Log.i(TAG,"LoginTask.handleSuccess");

		WelneBex.UM.saveNewUser(user);
	}

	@Override
	protected int getProgressMessageId()
	{
		return R.string.progress_signingup;
	}


	@Override
	protected void handleError(User result) {
		
	}
}
