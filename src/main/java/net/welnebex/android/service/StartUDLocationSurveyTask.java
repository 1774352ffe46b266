/*
 * Asks the server to start a user-defined location survey for the current user at a given place.
 * doInBackground builds a JSON body from the two integer arguments and the user's panel member ID,
 * posts it to the survey start method and hands the response to checkNoErrors. It yields no value,
 * so the success and error hooks do nothing.
 */
package net.welnebex.android.service;

import android.content.Context;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class StartUDLocationSurveyTask extends WelneBexAsyncTask<Integer, Integer, Void> {
    
    private static final String METHOD_NAME = "surveyanalytics.welnebex.startUserDefinedLocationSurvey";
    
    public StartUDLocationSurveyTask(final Context context,
            final net.welnebex.android.service.WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void> handler) {
        super(context, handler);
    }
    
    @Override
    protected Void doInBackground(final Integer... params) {
        // Expects at least two arguments, place ID first and survey ID second; execute(5, 12)
        // gives placeID 5 and locationSurveyID 12.
        int placeID = params[0];
        int locationSurveyID = params[1];

        User user = WelneBex.UM.getCurrentUser();

        JSONObject json = new JSONObject();
        try {
            json.put("panelMemberID", user.getPanelMemberID());
            json.put("placeID", placeID);
            json.put("locationSurveyID", locationSurveyID);
        }
        catch (JSONException e) {}
        String jsonString = json.toString();
        
        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        request.setObjectPath(METHOD_NAME);
        RestResult result = request.getData(null);
        
        checkNoErrors(result);
        return null;
    }
    
    @Override
    protected int getProgressMessageId() {
        // Zero is not a valid Android resource ID, so this task names no progress message.
        return 0;
    }
    
    @Override
    protected void handleSuccess(Void result) {}
    
    @Override
    protected void handleError(Void result) {}
}
