/*
 * Tells the server in the background that the current user started a survey, sending the member
 * id, client version, survey id and invitation id. It has no listener and no progress display. The
 * outcome is only logged and the task returns null.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifySurveyStartedTask extends WelneBexAsyncTask<Survey, Integer, Void>
{
	private static final String TAG = "NotifySurveyStartedTask";
	
	private static final String METHOD_NAME = "surveyanalytics.welnebex.start";

	public NotifySurveyStartedTask(Context context)
	{
		super(context, null);
		// Progress is turned off, which is why the message id below is 0.
		setShowProgress(false);
	}

	@Override
	protected Void doInBackground(Survey... params)
	{
		Log.i(TAG, "NotifySurveyStartedTask.doInBackground");

		Survey survey = params[0];

		JSONObject json = new JSONObject();
		// The current user is read here, so someone must be logged in when the task runs.
		User currentUser = WelneBex.UM.getCurrentUser();
		try
		{
			json.put("panelMemberID", currentUser.getPanelMemberID());

			json.put("WelneBex-Client-Version", appVersion);

			json.put("surveyID", survey.getSurveyID());
			json.put("invitationID", survey.getInvitationID());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		String jsonString = json.toString();
		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(METHOD_NAME);
		RestResult result = request.getData(null);
		
		if (checkNoErrors(result))
		{
			Log.i(TAG,"Successfully noted that survey was started");
		} else {
			Log.w(TAG,"Survey start notification failed");
		}

		return null;
	}

	@Override
	protected int getProgressMessageId() {
		// 0 stands for no message resource, since the constructor has turned progress off.
		return 0;
	}

	@Override
	protected void handleSuccess(Void result) {
		
		
	}
	

	@Override
	protected void handleError(Void result) {
		
	}
}
