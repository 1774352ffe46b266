/*
 * Fetches the forum discussions for one user from the server, running on the background thread of
 * the shared async-task base class. doInBackground builds a JSON body holding the user's panel
 * member ID and posts it to the discussions method. It then turns the array under the discussions
 * key into model objects. The success and error hooks do nothing here, and the progress id picks
 * the loading text for this call.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.model.ForumDiscussion;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDiscussionsTask extends WelneBexAsyncTask<User, Integer, List<ForumDiscussion>> {

    private static final String TAG = "GetDiscussionsTask";
    private static final String GET_DISCUSSION_METHOD_NAME = "surveyanalytics.welnebex.getDiscussions";
    private static final String DISCUSSION_KEY = "discussionsJSON";

    public GetDiscussionsTask(Context context,
                              IWelneBexAsyncTaskListener<List<ForumDiscussion>> handler) {
        super(context, handler);
    }

    @Override
    protected List<ForumDiscussion> doInBackground(User... users) {
        List<ForumDiscussion> discussions = null;

        // Only the first user is read, so the caller must pass at least one or the indexing fails.
        User user = users[0];
        JSONObject json = new JSONObject();
        try {
            json.put("panelMemberID", user.getPanelMemberID());
        } catch (JSONException e) {
            e.printStackTrace();
            // Null is returned only when the body cannot be built; every later path returns a
            // list.
            return discussions;
        }
        String jsonString = json.toString();

        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        request.setObjectPath(GET_DISCUSSION_METHOD_NAME);
        RestResult result = request.getData(null);

        // Starts as an empty list, so a failed request, a null response, a missing key or a parse
        // error all yield an empty result instead of null.
        discussions = new ArrayList<ForumDiscussion>();
        if (checkNoErrors(result)) {
            JSONObject jsonObj = result.getResponse();
            if (jsonObj != null && jsonObj.has(DISCUSSION_KEY)) {
                try {
                    JSONArray discussionArray = jsonObj.getJSONArray(DISCUSSION_KEY);
                    discussions = ForumDiscussion.fromJSONArray(discussionArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return discussions;
    }


    @Override
    protected void handleSuccess(List<ForumDiscussion> discussions) {
    }

    @Override
    protected void handleError(List<ForumDiscussion> result) {

    }

    @Override
    protected int getProgressMessageId() {
        return R.string.progress_loading_discussions;
    }

}
