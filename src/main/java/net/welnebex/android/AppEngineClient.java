package net.welnebex.android;

import android.content.Context;

import java.util.List;

import net.welnebex.android.service.RestRequest;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Posts forms to the app's server (Constants.WELNEBEX_BASE_URL), for the push registration.
 */
public class AppEngineClient {

	/**
	 * The account name would sign the requests; this server takes them unsigned.
	 */
	public AppEngineClient(Context context, String accountName) {
	}

	public HttpResponse makeRequest(String urlPath, List<NameValuePair> params) throws Exception {
		final HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				RestRequest.REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT);
		HttpConnectionParams.setSoTimeout(httpParameters, RestRequest.REST_REQUEST_SOCKET_TIMEOUT_DEFAULT);
		final HttpClient httpclient = new DefaultHttpClient(httpParameters);

		HttpPost post = new HttpPost(Constants.WELNEBEX_BASE_URL + urlPath);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		HttpResponse response = httpclient.execute(post);
		// only the status is read, so the connection is released at once
		httpclient.getConnectionManager().shutdown();
		return response;
	}

	/**
	 * Thrown when the account needs the user's consent before a request can be signed.
	 */
	public static class PendingAuthException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
