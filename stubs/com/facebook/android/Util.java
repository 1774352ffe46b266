// Stand-in for the Facebook Android SDK's Util.openUrl: answers Graph batch posts from the local account, offline.
package com.facebook.android;

import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    private Util() {
    }

    /**
     * Takes a POST whose "batch" parameter holds feed posts ({method, relative_url "<id>/feed/",
     * body}) and answers one {code} per entry: 200 when the post to that friend of the local
     * account was recorded, 403 otherwise. Any other call is answered with an error object.
     */
    public static String openUrl(String url, String method, Bundle params)
            throws MalformedURLException, IOException {
        String batch = params == null ? null : params.getString("batch");
        if (!"POST".equals(method) || batch == null) {
            return Facebook.error("Unsupported request.", "GraphMethodException");
        }
        try {
            JSONArray requests = new JSONArray(batch);
            JSONArray replies = new JSONArray();
            for (int i = 0; i < requests.length(); i++) {
                JSONObject request = requests.getJSONObject(i);
                String path = request.optString("relative_url");
                boolean posted = "POST".equals(request.optString("method")) && path.endsWith("/feed/")
                        && Facebook.post(params.getString("access_token"),
                                path.substring(0, path.length() - "/feed/".length()),
                                request.optString("body"));
                replies.put(new JSONObject().put("code", posted ? 200 : 403));
            }
            return replies.toString();
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }
}
