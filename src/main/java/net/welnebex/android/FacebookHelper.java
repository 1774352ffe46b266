/*
 * Signs in to Facebook for an Activity, fetches the user's profile and friend list, and posts one
 * message to many friends' walls in a single batch request, reporting each outcome through
 * FacebookHelperCallback. authenticate must run first: it sets mPrefs, restores or obtains the
 * session token, and then loads the "me" profile. Profile and friend-list results arrive on
 * background threads and are turned into Messages for resultHandler, with what set to a METHOD_*
 * code, arg1 to a status and obj to the payload or error text; handleMessage then dispatches them
 * to the callback. The activity result of the login dialog must be passed through
 * authorizeCallback for authorize's listener to fire.
 */
package net.welnebex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.android.ui.invite.FbFriend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper implements Handler.Callback
{
	
	/**
	 * A saved token is reused only when the stored "access_token_version" equals this value; a
	 * token with any other version, or none (read as 0), is ignored and login runs again.
	 */
	private static final int FB_ACCESS_TOKEN_VERSION = 2;
	/**
	 * Status codes carried in Message.arg1; handleMessage tests only for FB_ERROR, so any other
	 * value takes the success branch.
	 */
	private static final int FB_NO_ERROR = 3;
	private static final int FB_ERROR = 2;
	/**
	 * Message.what codes that handleMessage switches on; any other what value is consumed without
	 * effect.
	 */
	private static final int METHOD_AUTHORIZE = 4;
	private static final int METHOD_GET_FRIEND_LIST = 5;
	
	/**
	 * Assigned only in authenticate, and read by its login listener when the token is saved.
	 */
	private SharedPreferences mPrefs;
	private Activity activity;
	private FacebookHelperCallback callback;
	
	private AsyncFacebookRunner asyncFb;
	
	protected static final String TAG = "FacebookHelper";
	/**
	 * One SDK session shared by login, the "me" request, the friend-list runner and the batch
	 * post's access token.
	 */
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	String FILENAME = "AndroidSSO_data";
	
	/**
	 * Handler(this) binds to the looper of the thread that builds the helper, so user-detail and
	 * friend-list results from background threads are delivered on that thread.
	 */
	private Handler resultHandler = new Handler(this);

    /**
     * callback receives every result; activity supplies the preferences, the login dialog and the
     * context for BatchFbWallPost.
     */
    public FacebookHelper(Activity activity, FacebookHelperCallback callback)
    {
        this.activity = activity;
        this.callback = callback;
    }	
	
	public void authenticate()
	{
	    // getPreferences is private to this activity, so a token saved from one Activity is not
	    // seen by another.
	    mPrefs = activity.getPreferences(Context.MODE_PRIVATE);
        String access_token = mPrefs.getString("access_token", null);
        long expires = mPrefs.getLong("access_expires", 0);
        if (mPrefs.getInt("access_token_version", 0) != FB_ACCESS_TOKEN_VERSION)
        {
            access_token = null;
            expires = 0;
        }

        // Only a non-null token and a non-zero expiry are applied, so the SDK keeps its own values
        // otherwise.
        if(access_token != null) {
            facebook.setAccessToken(access_token);
        }
        if(expires != 0) {
            facebook.setAccessExpires(expires);
        }
        
        // With a valid restored session the dialog is skipped and the profile is loaded straight
        // away.
        if (!facebook.isSessionValid()) 
        {
            // Asks for the "publish_stream" and "email" permissions; the outcome comes back
            // through this DialogListener.
            facebook.authorize(activity, new String[] {"publish_stream", "email"},
                new Facebook.DialogListener() 
                {
                    @Override
                    public void onComplete(Bundle values) 
                    {
                        // Stores the token with its version and expiry so the next authenticate
                        // can reuse it; commit writes synchronously.
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putString("access_token", facebook.getAccessToken());
                        editor.putInt("access_token_version", FB_ACCESS_TOKEN_VERSION);
                        editor.putLong("access_expires", facebook.getAccessExpires());
                        editor.commit();

                        // getCurUserDetail requests on another thread, since the request blocks on
                        // the network, and its outcome reaches the callback through resultHandler.
                        getCurUserDetail();
                    }

                    @Override
                    public void onFacebookError(FacebookError error) 
                    {
                        // The generic text is used when the error has a null or empty message.
                        String err = "Authorization failed.";
                        if(!Utils.stringIsNullOrEmpty(error.getMessage()))
                            err = error.getMessage();
                            
                        // Failures are reported as an empty userDetail with a non-empty error, the
                        // same convention used by handleMessage.
                        callback.authorized("", err);
                        Log.e("Facebook login", err);
                    }

                    @Override
                    public void onError(DialogError error)
                    {
                        String err = "Authorization failed.";
                        if(!Utils.stringIsNullOrEmpty(error.getMessage()))
                            err = error.getMessage();
                        
                        callback.authorized("", err);
                        Log.e("Facebook login", err);
                    }

                    @Override
                    public void onCancel() 
                    {
                        // Cancelling is reported like a failure, through the error string.
                        String err = "Authorization canceled.";
                        
                        callback.authorized("", err);
                        Log.i("Facebook login", "cancled");
                    }
                });
        } 
        else 
        {
            getCurUserDetail();
        }
	}

	
	/**
	 * Requests the raw "me" response body on another thread, since the request blocks on the
	 * network, and posts it to resultHandler; if the request fails, the exception message is
	 * posted as the error instead. These checked exceptions never escape.
	 */
	private void getCurUserDetail()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String userDetail;
                int status = FB_NO_ERROR;
                try
                {
                    userDetail = facebook.request("me");
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                    userDetail = e.getMessage();
                    status = FB_ERROR;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    userDetail = e.getMessage();
                    status = FB_ERROR;
                }
                
                // arg1 carries the status and obj the response body or exception message;
                // getMessage may be null, in which case handleMessage falls back to its default
                // text.
                resultHandler.sendMessage(resultHandler.obtainMessage(METHOD_AUTHORIZE, status, 0, userDetail));
            }
        }).start();
    }
	
	
	/**
	 * Builds a new runner on the current session each call; its listener runs on the runner's
	 * thread, so every outcome is handed to resultHandler rather than to the callback directly.
	 */
	public void startGettingFriendList()
	{
        asyncFb = new AsyncFacebookRunner(facebook);

        //make the graph api call for friends.
        asyncFb.request("me/friends", new AsyncFacebookRunner.RequestListener() 
        {	
            @Override
            public void onMalformedURLException(MalformedURLException e, Object state) 
            {
                // Each failure callback posts FB_ERROR with the exception message as obj; the four
                // handlers differ only in exception type.
                Message msg = resultHandler.obtainMessage(METHOD_GET_FRIEND_LIST, FB_ERROR, 0);
                msg.obj = e.getMessage();
                resultHandler.sendMessage(msg);
                Log.w(TAG, e.getMessage());
            }

            @Override
            public void onIOException(IOException e, Object state) 
            {
                Message msg = resultHandler.obtainMessage(METHOD_GET_FRIEND_LIST, FB_ERROR, 0);
                msg.obj = e.getMessage();
                resultHandler.sendMessage(msg);
                Log.w(TAG, e.getMessage());
            }

            @Override
            public void onFileNotFoundException(FileNotFoundException e, Object state) 
            {
                Message msg = resultHandler.obtainMessage(METHOD_GET_FRIEND_LIST, FB_ERROR, 0);
                msg.obj = e.getMessage();
                resultHandler.sendMessage(msg);
                Log.w(TAG, e.getMessage());
            }

            @Override
            public void onFacebookError(FacebookError e, Object state) 
            {
                Message msg = resultHandler.obtainMessage(METHOD_GET_FRIEND_LIST, FB_ERROR, 0);
                msg.obj = e.getMessage();
                resultHandler.sendMessage(msg);
                Log.w(TAG, e.getMessage());
            }

            @Override
            public void onComplete(String response, Object state) 
            {
                ArrayList<FbFriend> allFriends = new ArrayList<FbFriend>();
                try
                {
                    //get array of name/fbid mappings..
                    JSONArray jsonFriends = (new JSONObject(response)).getJSONArray("data");
                    JSONObject jsonFriend; 
                    for (int i = 0; i < jsonFriends.length(); i++) 
                    {
                        jsonFriend = (JSONObject) jsonFriends.get(i);
                        long id = jsonFriend.getLong("id");
                        String name = jsonFriend.getString("name");
                        // %d formats the numeric id into the path, so id 42 gives the segment
                        // "/42/picture" with type=small.
                        String picture = String.format("http://graph.facebook.com/%d/picture?type=small", id);
                        FbFriend friend = new FbFriend(id, name, picture);  
                        allFriends.add(friend);
                    }
                    
                    // On success obj holds the ArrayList built above, which is empty when "data"
                    // has no entries.
                    Message msg = resultHandler.obtainMessage(METHOD_GET_FRIEND_LIST, FB_NO_ERROR, 0);
                    msg.obj = allFriends;
                    resultHandler.sendMessage(msg);
                } 
                catch (JSONException e) 
                {
                    // No obj is set here, so handleMessage reports its default friend-list error.
                    Message msg = resultHandler.obtainMessage(METHOD_GET_FRIEND_LIST, FB_ERROR, 0);
                    resultHandler.sendMessage(msg);
                    Log.w(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        });
	}
	
	/**
	 * Runs on the thread that built the helper and returns true for every message, marking it
	 * handled.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		int method = msg.what;
		int status = msg.arg1;
		
		switch(method)
		{
		    case METHOD_GET_FRIEND_LIST:
		        if(status == FB_ERROR)
		    	{
		    		String err = "Some error occured while getting facebook friends.";
		    		if(msg.obj != null)
		    			err = msg.obj.toString();
		    		callback.gotFriendList(null, err);
		    	}
		    	else
		    	{
		    	    // The cast matches the ArrayList<FbFriend> placed in obj by onComplete on the
		    	    // success path.
		    	    callback.gotFriendList((List<FbFriend>)msg.obj, "");
		    	}
		        break;
		    case METHOD_AUTHORIZE:
		        if(status == FB_ERROR)
                {
		            String err = "Some error occured while authorizing with facebook.";
                    if(msg.obj != null)
                        err = msg.obj.toString();
                    callback.authorized("", err);
                }
		        else
		        {
		            // The success path carries the raw "me" response body as the user detail.
		            callback.authorized((String)msg.obj, "");	
		        }	        
		        break;
		}
		return true;
	}
	
	/**
	 * Hands the activity result to the SDK so a pending authorize call can invoke its
	 * DialogListener.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
	    facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
    /**
     * The outcome reaches callback.batchPosted through handleSuccess or handleError of
     * BatchFbWallPost.
     */
    public void sendBatchPost(ArrayList<FbFriend> selectedFriends, String message)
    {
        BatchFbWallPost fbPost = new BatchFbWallPost(selectedFriends, message);
        fbPost.setIsActive(true);
        fbPost.execute();
    }
	
	/**
	 * Sends one POST to the Graph batch endpoint holding a feed request per selected friend, and
	 * returns the friends whose entry reported HTTP 200.
	 */
	public class BatchFbWallPost extends WelneBexAsyncTask<Void, Integer, List<FbFriend>>
	{
	    private List<FbFriend> selectedFriends;
	    private String message = "";
	    
	    public BatchFbWallPost(List<FbFriend> selectedFriends, String message)
	    {
	        super(activity, null);
	        this.selectedFriends = selectedFriends;
	        this.message = message;
	    }

        @Override
        protected List<FbFriend> doInBackground(Void... params)
        {	        
            String url = "https://graph.facebook.com";
	        
            List<FbFriend> postedToFriends = new ArrayList<FbFriend>();
            
            Bundle args = new Bundle();
            // Uses whatever token the session holds, so authenticate should have completed first.
            args.putString("access_token", facebook.getAccessToken());
            args.putString("batch", createBatchRequest(selectedFriends, message));

            try 
            {
                String response = Util.openUrl(url, "POST", args);
                JSONArray result = new JSONArray(response); 
                
                // Response entries are matched to selectedFriends by position; with three friends
                // and codes 200, 400, 200 the first and third friends are returned.
                for(int i = 0; i < result.length(); i++)
                {
                    //get response code to see if error occured..
                    if(((JSONObject)result.get(i)).optInt("code", 0) == HttpURLConnection.HTTP_OK)
                    {
                        postedToFriends.add(selectedFriends.get(i));
                    }
                }
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                setErrorMessage(activity.getString(R.string.error_unable_to_connect_to_server));
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setErrorMessage(activity.getString(R.string.error_unable_to_connect_to_server));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // A response that is not a JSON array is reported as an operation error rather
                // than a connection error.
                setErrorMessage(activity.getString(R.string.error_performing_operation));
            }
            
            return postedToFriends;
        }
	    
        /**
         * Builds the batch as a JSON array with one POST per friend to "<id>/feed/"; only the
         * message is URL-encoded, so "Hi & bye" becomes "Hi%20%26%20bye" and cannot split the form
         * fields.
         */
        private String createBatchRequest(List<FbFriend> selectedFriends, String message)
        {
            JSONArray friends = new JSONArray();
            for (FbFriend friend : selectedFriends)
            {
                JSONObject jsonFriend = new JSONObject();
                try
                {
                    jsonFriend.put("method", "POST");
                    jsonFriend.put("relative_url", String.format("%d/feed/", friend.getId()));
                    jsonFriend.put("body", "message=" + Uri.encode(message) + "&name=Take surveys from Example App&link=www.app.example");
                    
                    friends.put(jsonFriend);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            
            return friends.toString();
        }

        @Override
        protected void handleSuccess(List<FbFriend> result)
        {
            // Passes the list of friends actually posted to, with an empty error.
            callback.batchPosted(result, "");
        }

        @Override
        protected void handleError(List<FbFriend> result)
        {
            String err = "Some error occured while posting to friends wall.";
            // Prefers the message set in doInBackground over the generic text.
            if(!Utils.stringIsNullOrEmpty(getErrorMessage()))
                err = getErrorMessage();
            
            callback.batchPosted(null, err);
        }
	    
        @Override
        protected int getProgressMessageId()
        {
            return R.string.posting_to_friends_wall;
        }
	}
	
    /**
     * Each method gets a result and an error string: the error is empty on success, and the result
     * is an empty string or null on failure.
     */
    public interface FacebookHelperCallback
    {
        public void authorized(String userDetail, String error);
        public void gotFriendList(List<FbFriend> friendList, String error);
        public void batchPosted(List<FbFriend> friends, String error);
    }
}
