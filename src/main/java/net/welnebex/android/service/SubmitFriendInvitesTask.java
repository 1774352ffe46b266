/*
 * Sends invitations by email to a list of friends. doInBackground collects each friend's email, in
 * list order, into a JSON array. It adds the current user's panel member ID and the inherited
 * appVersion as the client version, posts the body to the invite method and passes the response to
 * checkNoErrors. It returns no value; handleSuccess only logs and handleError does nothing.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.util.List;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.android.ui.invite.FbFriend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitFriendInvitesTask
    extends WelneBexAsyncTask<List<FbFriend>, Integer, Void> {

    private static final String TAG = "SubmitFriendInvitesTask";
    private static final String SUBMIT_FRIEND_INVITES_METHOD_NAME = "surveyanalytics.welnebex.inviteFriends";

    public SubmitFriendInvitesTask(final Context context, final net.welnebex.android.service.WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void> handler) {
        super(context, handler);
    }


    @Override
    protected Void doInBackground(final List<FbFriend>... params) {

        Log.i(TAG, "SubmitFriendInvitesTask.doInBackground");

        List<FbFriend> friends = params[0];
        User user = WelneBex.UM.getCurrentUser();

        JSONObject json = new JSONObject();

        try {
            json.put("panelMemberID", user.getPanelMemberID());
            // appVersion is not declared in this class, so it is inherited from WelneBexAsyncTask.
            json.put("WelneBex-Client-Version", appVersion);

            JSONArray jsonArray = new JSONArray();

            // Two friends give a two-element array in the same order; an empty list sends an empty
            // array rather than leaving the key out.
            for (int i = 0; i < friends.size(); i++) {
                FbFriend friend = friends.get(i);
                jsonArray.put(friend.getEmail());
            }
            json.put("emailAddressValues", jsonArray);
        } catch (JSONException e) {
            // If any put throws, the fields added before it are still serialized and posted below.
            e.printStackTrace();
        }

        String jsonString = json.toString();
        
        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        request.setObjectPath(SUBMIT_FRIEND_INVITES_METHOD_NAME);
        RestResult result = request.getData(null);
        
        checkNoErrors(result);

        return null;
    }

    @Override
    protected void handleSuccess(final Void result) {
        Log.i(TAG, "GetRewardsTask.handleSuccess");
    }

    @Override
    protected void handleError(final Void result) {
    }


    @Override
    protected int getProgressMessageId() {
        return R.string.progress_sending_friendinvites;
    }

}
