// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: runs a Facebook (stand-in) request on its own thread.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class AsyncFacebookRunner {
    private final Facebook fb;

    public AsyncFacebookRunner(Facebook fb) {
        this.fb = fb;
    }

    /** Answers the listener from another thread; an error object in the answer is a FacebookError. */
    public void request(final String graphPath, final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    String response = fb.request(graphPath);
                    // This stub turns an "error" object in the answer, or an answer that is not
                    // JSON, into onFacebookError, unlike the SDK's runner, which passes the raw
                    // answer to onComplete.
                    JSONObject error = new JSONObject(response).optJSONObject("error");
                    if (error != null) {
                        listener.onFacebookError(new FacebookError(error.optString("message")), null);
                    } else {
                        listener.onComplete(response, null);
                    }
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, null);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, null);
                } catch (IOException e) {
                    listener.onIOException(e, null);
                } catch (org.json.JSONException e) {
                    listener.onFacebookError(new FacebookError(e.getMessage()), null);
                }
            }
        }.start();
    }

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
