/*
 * Registers a user with the service. doInBackground turns the given User into JSON, adds the app
 * version, and POSTs it through RestRequest to the register method path. When checkNoErrors
 * accepts the result, it builds a new User from the response. handleSuccess then passes that user
 * to WelneBex.UM.saveNewUser.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask extends WelneBexAsyncTask<User, Integer, User>
{
	private static final String REGISTER_USER_METHOD_NAME = "surveyanalytics.welnebex.register";

	private static final String TAG = "RegisterTask";

	public RegisterTask(final Context context, final IWelneBexAsyncTaskListener<User> handler)
	{
		super(context, handler);
	}

	@Override
	protected User doInBackground(final User... params)
	{
		Log.i(RegisterTask.TAG, "RegisterTask.doInBackground");

		// Only the first argument is used: extra users are ignored, and an empty array throws
		// ArrayIndexOutOfBoundsException.
		final User registeringUser = params[0];
		final JSONObject registeringUserJson = registeringUser.toJSONObj();
		// A failing put is only printed, so the request still goes out without the version field.
		try
		{
			//save in the version of the app used to register the user
			registeringUserJson.put("WelneBex-Client-Version", this.appVersion);
		}
		catch (final JSONException e1)
		{
			e1.printStackTrace();
		}
		final RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(registeringUserJson.toString());
		request.setObjectPath(RegisterTask.REGISTER_USER_METHOD_NAME);

		// The cast passes a null array rather than an array holding one null, so formatRequest
		// adds no path segments.
		final RestResult result = request.getData((String[]) null);
		// Stays null when checkNoErrors rejects the result, so any failed call makes the task
		// return null.
		User newUser = null;
		if (checkNoErrors(result))
		{
			newUser = new User();
			newUser.fromJSONObj(result.getResponse(), null);
		}
		return newUser;
	}

	@Override
	protected void handleSuccess(final User newUser)
	{
		Log.i(RegisterTask.TAG, "RegisterTask.handleSuccess");
		WelneBex.UM.saveNewUser(newUser);
	}

	@Override
	protected void handleError(User result) {}

	@Override
	protected int getProgressMessageId()
	{
		return R.string.progress_signingup;
	}

}
