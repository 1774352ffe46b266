// Stand-in for the Facebook Android SDK's Facebook class: sign-in and Graph requests answer from a local account.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No Facebook server is reached. A test or a try sets the local account with setLocalAccount;
 * authorize then signs in to it at once with a new token, Graph requests for "me" and "me/friends"
 * answer from it, and feed posts made through Util.openUrl are recorded (getPosts).
 */
public class Facebook {
    private static final long TOKEN_LIFETIME_MS = 60L * 60 * 1000;

    private static JSONObject sProfile;
    private static JSONArray sFriends = new JSONArray();
    private static final List<JSONObject> sPosts = new ArrayList<JSONObject>();

    private String mAccessToken;
    private long mAccessExpires;

    public Facebook(String appId) {
    }

    /**
     * Sets the account this device signs in to: profileJson is its "me" object (id, first_name,
     * last_name, email, ...), friendsJson an array of {id, name}. A null profile means no account,
     * and sign-in fails. Recorded posts are cleared.
     */
    public static synchronized void setLocalAccount(String profileJson, String friendsJson) {
        try {
            sProfile = profileJson == null ? null : new JSONObject(profileJson);
            sFriends = friendsJson == null ? new JSONArray() : new JSONArray(friendsJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        sPosts.clear();
    }

    /** The feed posts made so far, each {"to": friend id, "body": the post's form body}. */
    public static synchronized List<JSONObject> getPosts() {
        return new ArrayList<JSONObject>(sPosts);
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public boolean isSessionValid() {
        return mAccessToken != null
                && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    /** Signs in to the local account at once; fails with a DialogError when there is none. */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        synchronized (Facebook.class) {
            if (sProfile == null) {
                listener.onError(new DialogError("No Facebook account on this device."));
                return;
            }
        }
        mAccessToken = UUID.randomUUID().toString();
        mAccessExpires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_MS / 1000));
        listener.onComplete(values);
    }

    /** authorize finishes without another activity, so there is no result to take here. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /** The Graph answer for graphPath ("me" or "me/friends"), or an error object. */
    public String request(String graphPath) throws MalformedURLException, IOException {
        synchronized (Facebook.class) {
            if (!isSessionValid() || sProfile == null) {
                return error("An active access token must be used.", "OAuthException");
            }
            if ("me".equals(graphPath)) {
                return sProfile.toString();
            }
            if ("me/friends".equals(graphPath)) {
                try {
                    return new JSONObject().put("data", sFriends).toString();
                } catch (JSONException e) {
                    throw new IOException(e.getMessage());
                }
            }
            return error("Unknown path components: /" + graphPath, "OAuthException");
        }
    }

    /** Records a post to the feed of friendId and answers whether the local account may make it. */
    static synchronized boolean post(String accessToken, String friendId, String body) throws JSONException {
        if (accessToken == null || sProfile == null || !isFriend(friendId)) {
            return false;
        }
        sPosts.add(new JSONObject().put("to", friendId).put("body", body));
        return true;
    }

    private static boolean isFriend(String id) {
        for (int i = 0; i < sFriends.length(); i++) {
            JSONObject friend = sFriends.optJSONObject(i);
            if (friend != null && friend.optString("id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    static String error(String message, String type) {
        try {
            return new JSONObject().put("error",
                    new JSONObject().put("message", message).put("type", type)).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }
}
