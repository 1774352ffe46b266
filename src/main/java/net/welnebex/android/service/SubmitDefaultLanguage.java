/*
 * Sends the user's chosen default language to the member-details update method. doInBackground
 * posts the panel member ID and the language's ID as JSON and checks the response with
 * checkNoErrors. It then returns the same UserLanguage it received, so the listener gets back the
 * language that was submitted. The success and error hooks are empty.
 */
package net.welnebex.android.service;

import android.content.Context;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.model.UserLanguage;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONObject;

public class SubmitDefaultLanguage extends WelneBexAsyncTask<UserLanguage, Integer, UserLanguage> {
    private static final String TAG = "updateMemberDetails";
    private static final String METHOD_NAME = "surveyanalytics.welnebex.updateMemberDetails";
    
    
    public SubmitDefaultLanguage(final Context context,
            final net.welnebex.android.service.WelneBexAsyncTask.IWelneBexAsyncTaskListener<UserLanguage> handler) {
        super(context, handler);
    }
    
    @Override
    protected UserLanguage doInBackground(final UserLanguage... params) {
        // Only the first argument is read; any further languages are ignored, and a call with no
        // arguments fails at this index.
        UserLanguage defaultLang = params[0];

        User user = WelneBex.UM.getCurrentUser();

        JSONObject json = new JSONObject();
        try {
            json.put("panelMemberID", user.getPanelMemberID());
            json.put("defaultLanguage", defaultLang.getLanguageId());
        }
        catch (Exception e) {}
        String jsonString = json.toString();
        
        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        request.setObjectPath(METHOD_NAME);
        RestResult result = request.getData(null);
        
        checkNoErrors(result);
        // Returns the input object rather than anything parsed from the server's response.
        return defaultLang;
    }
    
    @Override
    protected int getProgressMessageId() {
        // The updating_def_lang string resource is the progress message shown while this request
        // runs.
        return R.string.updating_def_lang;
    }
    
    @Override
    protected void handleSuccess(final UserLanguage result) {
    }
    
    @Override
    protected void handleError(final UserLanguage result) {
    }
    
}
