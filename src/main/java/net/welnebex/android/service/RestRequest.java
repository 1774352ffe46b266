/*
 * Builds and sends one JSON REST call with the Apache HttpClient. A caller sets the action, object
 * path, an optional payload string or file, and timeouts. It then calls getData for a parsed
 * RestResult, or getHttpData for the raw response with its body buffered. Both paths build the URL
 * in formatRequest and the request in initRequestBase, and both shut the client down after each
 * call. When the base URL contains the default service URL, the query gets an apiKey and a uuid,
 * and the response body is unwrapped from a status/response envelope. getData reports failures as
 * RequestStatus codes, while getHttpData lets exceptions reach the caller.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.ui.embee_pay.R;

import nl.siegmann.epublib.util.IOUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestRequest
{
    /**
     * Key of the inner body inside the service envelope; processResponseString replaces the whole
     * JSON with this object.
     */
    private static final String RESPONSE_LABEL = "response";
    /**
     * Key of the status object inside the service envelope; RequestStatus.createFromJSON parses
     * it.
     */
    private static final String STATUS_LABEL = "status";
    private RestAction action;
    private String objectPath;
    /**
     * getData, getHttpData and formatRequest test whether the base URL contains this exact
     * default. That test decides both envelope unwrapping and the apiKey/uuid query, so a changed
     * base URL turns both off.
     */
    private String baseUrl = "https://api.service.example/a/api/";
    public  static final int REST_REQUEST_VERSION_DEFAULT = 1;
    /**
     * Milliseconds, so 90000 is a 90 second read timeout.
     */
    public  static final int REST_REQUEST_SOCKET_TIMEOUT_DEFAULT = 90000;
    /**
     * Milliseconds, so 10000 is a 10 second wait to connect.
     */
    public  static final int REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT = 10000;
    /**
     * When true, the body is parsed as a JSON array, and no envelope is unwrapped even for the
     * default service.
     */
    private boolean responseIsArray = false;
    /**
     * When set, this string is the body and takes precedence over payLoadFilePath, both here and
     * in doHttpsRequest.
     */
    private String payload;
    /**
     * Used as the body only when payload is null.
     */
    private File payLoadFilePath;
    
    // set to DEFAULT values
    protected int connectionTimeout = REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT;
    /**
     * Both timeouts are in milliseconds and are handed to HttpConnectionParams and
     * HttpsURLConnection.
     */
    protected int socketTimeout = REST_REQUEST_SOCKET_TIMEOUT_DEFAULT;
    
    private static final String ENCODING = "UTF-8";
    private static final String APPLICATION_JSON = "application/json";
    private static final String ACCEPT = "Accept";
    
	public RestAction getAction() {
		return action;
	}

    public void setAction(RestAction action) {
		this.action = action;
	}

	/**
	 * @return the objectPath
	 */
	public String getObjectPath()
	{
		return objectPath;
	}

	/**
	 * @param objectPath the objectPath to set
	 */
	public void setObjectPath(String objectPath)
	{
		this.objectPath = objectPath;
	}

    public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

    public boolean getResponseIsArray() {
        return responseIsArray;
    }

    public void setResponseIsArray(boolean responseIsArray) {
        this.responseIsArray = responseIsArray;
    }

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public void setPayLoadFilePath(File payLoadFilePath) {
		this.payLoadFilePath = payLoadFilePath;
	}
	
	public File getPayLoadFilePath() {
		return payLoadFilePath;
	}
	
	public int getConnectionTimeout() {
        return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
	}

	public int getSocketTimeout() {
        return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
	}

    /**
     * Each argument becomes one "/"-joined path segment after the object path.
     */
    public RestResult getData(final String... args)
	{
		// The flag is true for the default base URL, so the body is read as an envelope; for any
		// other base it is taken as plain JSON.
		return getDataInternal(getBaseUrl().contains("https://api.service.example/a/api/"), args);
	}

	public HttpResponse getHttpData(final String... args) throws Exception
	{
		// Unlike getData, there is no network check and no status mapping: any exception goes to
		// the caller.
		return getHttpDataInternal(getBaseUrl().contains("https://api.service.example/a/api/"), args);
	}

    /**
     * Never returns null: it always returns either doRequest's result or a fresh RestResult that
     * carries an error status.
     */
    private RestResult getDataInternal(final boolean welnebex, final String... parameters)
    {
        RestResult result = null;
    	Log.d("SURVEY", "Background Task started");
    	try {
    		if (!Utils.isNetworkAvailable())
    		{
    			// No network is reported as 501 with a localized message, which
    			// RestResult.hasServerOrNetError counts as a server or network error.
    			final RequestStatus requestStatus =
    					new RequestStatus(HttpStatus.SC_NOT_IMPLEMENTED, getObjectPath(),
    							WelneBex.getContext().getString(R.string.error_network_notavailable));
    			result = new RestResult();
    			result.setStatus(requestStatus);
    		}
    		else
    		{
    			result = doRequest(welnebex, parameters);
    		}
    	} catch (Exception e) {
			// Any exception, including one from the network check itself, becomes a 501 status
			// whose message is the exception text.
			final RequestStatus requestStatus = new RequestStatus(HttpStatus.SC_NOT_IMPLEMENTED, getObjectPath(),
					"Error: " + e.getMessage());
			result = new RestResult();
			result.setResponse(null);
			result.setStatus(requestStatus);
    	}
        Log.d("SURVEY", "getData successful from rest call");
        return result;
    }

	private HttpResponse getHttpDataInternal(final boolean welnebex, final String... parameters) throws Exception
	{
		HttpResponse result = null;
		Log.d("SURVEY", "Background Task started");

		// No catch here, so failures from execute or buffering propagate through getHttpData.
		result = doHttpRequest(welnebex, parameters);
		Log.d("SURVEY", "getData successful from rest call");

		return result;
	}

    private RestResult doRequest(final boolean welnebex, final String... params)
    {
        final RestResult result = new RestResult();
        // A new client is built for each call and is shut down in the finally block below.
        final HttpParams httpParameters = new BasicHttpParams();

        // settable HTTP connection and HTTP socket timeout parameters
        HttpConnectionParams.setConnectionTimeout(httpParameters, getConnectionTimeout());
        HttpConnectionParams.setSoTimeout(httpParameters, getSocketTimeout());

        final HttpClient httpclient = new DefaultHttpClient(httpParameters);
        // For example, object path "x" with arguments {"1"} gives base + "x/1", plus
        // "?apiKey=...&uuid=..." when the base is the default service URL.
        final String req = formatRequest(params);
        // the query string carries the api key, so it is left out of the log
        Log.i("SURVEY", "forming request: " + getBaseUrl() + getObjectPath());
        final HttpRequestBase http = initRequestBase(req);

        // "?" is sent as the version header when the package lookup fails.
        String appVersion = "?";
        try
        {
            String packageName = WelneBex.getContext().getPackageName();
            appVersion = WelneBex.getContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            //carry on
        }
        http.addHeader("WelneBex-Client-Version", appVersion);

        try
        {
            Log.i("SURVEY", "executing request: " + getBaseUrl() + getObjectPath());
            final HttpResponse response = httpclient.execute(http);
            Log.d("SURVEY", "status: " + response.getStatusLine().toString());
            RequestStatus requestStatus = new RequestStatus(response.getStatusLine().getStatusCode(), getObjectPath(),
                    response.getStatusLine().getReasonPhrase());
             // A non-200 status is stored as is; the body is not read, and the response stays
             // null.
             if(requestStatus.getResponseCode() != HttpStatus.SC_OK)
            {
                result.setStatus(requestStatus);
            }
            else
            {
                // On 200 the status is set from the envelope, or from the HTTP status line for
                // array responses. A plain object from a non-default base leaves the status unset,
                // which RestResult.hasError treats as an error.
                processResponse(response, welnebex, result);
            }
        }
        catch (Exception e)
        {
        	// Any other exception from execute or processing becomes a 500 status with the
        	// localized unable-to-connect text, which getErrorText shows for 500.
        	RequestStatus requestStatus = new RequestStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR, getObjectPath(),
		    	 WelneBex.getContext().getString(R.string.error_unable_to_connect_to_server));
			result.setStatus(requestStatus);
        	Log.i("SURVEY", "trapped generic exception: " + e.getMessage());
        }
        finally
        {
        	// releases allocated connections
        	httpclient.getConnectionManager().shutdown();
        }
        
        // The shutdown in finally runs after processResponse has already read the body into a
        // string.
        Log.d("SURVEY", "Background task finished");
        return result;
    }

	/**
	 * POSTs the payload over HttpsURLConnection to the fixed URL held in httpsURL. It reads a 200
	 * body and passes it through processResponseString, just as doRequest does.
	 */
	private RestResult doHttpsRequest(boolean welnebex, final String... params) {
		String httpsURL = "https://accounts.google.com/ServiceLogin?service=mail&passive=true&rm=false&continue=https%3A%2F%2Fmail.google.com%2Fmail%2F&bsv=llya694le36z&ss=1&scc=1&ltmpl=default&ltmplcache=2&from=login";
		HttpsURLConnection con = null;
		InputStream is = null;
        OutputStream os = null;
        BufferedReader in = null;
        RestResult result = new RestResult();
		
		try
		{
			URL myurl = new URL(httpsURL);
			con = (HttpsURLConnection) myurl.openConnection();
			con.setConnectTimeout(getConnectionTimeout());
			HttpsURLConnection.setFollowRedirects(true);
			
			
			String appVersion = "?";
			try
			{
				String packageName = WelneBex.getContext().getPackageName();
				appVersion = WelneBex.getContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				//carry on
			}
			con.setRequestProperty(ACCEPT, APPLICATION_JSON);
			con.setRequestProperty("WelneBex-Client-Version", appVersion);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setRequestMethod("POST");

			final String payload = getPayload();
			os = con.getOutputStream();
			// The string payload wins. Otherwise the file is streamed, and a null path makes
			// FileInputStream throw, which the catch below turns into a 500 status.
			if(payload != null) {
				byte[] payloadData = payload.getBytes(ENCODING);
				con.setRequestProperty("Content-Length", String.valueOf(payloadData.length));
				os.write(payloadData);
			}else{
				InputStream payLoadStrm = new FileInputStream(getPayLoadFilePath());
				long numBytes = IOUtil.copy(payLoadStrm,os);
				con.setRequestProperty("Content-Length", String.valueOf(numBytes));
			}
			con.connect();
			
			if (con.getResponseCode() == HttpStatus.SC_OK) // 200
	        {
				StringBuffer responseMsg = new StringBuffer();
	            InputStream dis = con.getInputStream();
	            int chr;
	            // Reads one byte at a time and casts each byte to a char until end of stream.
	            while ((chr = dis.read()) != -1)
	                responseMsg.append((char) chr);

	            int statusCode = con.getResponseCode();
	            String message = con.getResponseMessage();
	            String responseString = responseMsg.toString();

	            processResponseString(welnebex, result, statusCode, message, responseString);
	        }
	        else
	        {
	        	// Non-200 codes keep the server's code and message, and no body is read.
	        	final RequestStatus requestStatus = new RequestStatus(con.getResponseCode(), getObjectPath(),
	        			con.getResponseMessage());
	            result.setStatus(requestStatus);
	        }
			
		}
		catch (final Exception e)
		{
			// Any failure, such as a malformed response, I/O or JSON error, becomes a 500 status
			// with the localized unable-to-connect text.
			final RequestStatus requestStatus = new RequestStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR,
					getObjectPath(), WelneBex.getContext().getString(R.string.error_unable_to_connect_to_server));
			result.setStatus(requestStatus);
			Log.i("SURVEY", "trapped generic exception: " + e.getMessage());
		}
		finally
		{
			try
			{
				if (os != null)
				{
					os.close();
				}

				if (is != null)
				{
					in.close();
				}
				if (con != null)
				{
					con.disconnect();
				}
			}
			catch (Exception ex)
			{
			}
		}

		return result;
	}
	
	/**
	 * Same setup as doRequest, but it returns the raw HttpResponse and adds no
	 * WelneBex-Client-Version header.
	 */
	private HttpResponse doHttpRequest(final boolean welnebex, final String... params) throws Exception {
		HttpResponse response;
		final HttpParams httpParameters = new BasicHttpParams();

		// settable HTTP connection and HTTP socket timeout parameters
		HttpConnectionParams.setConnectionTimeout(httpParameters, getConnectionTimeout());
		HttpConnectionParams.setSoTimeout(httpParameters, getSocketTimeout());
		final HttpClient httpclient = new DefaultHttpClient(httpParameters);

		final String req = formatRequest(params);
		// the query string carries the api key, so it is left out of the log
		Log.i("SURVEY", "forming request: " + getBaseUrl() + getObjectPath());
		final HttpRequestBase http = initRequestBase(req);

		Log.i("SURVEY", "executing request: " + getBaseUrl() + getObjectPath());
		try
		{
			response = httpclient.execute(http);
			Log.d("SURVEY", "status: " + response.getStatusLine().toString());
			// the body is read into memory first, so the caller can still read it
			if (response.getEntity() != null)
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
		}
		finally
		{
			// releases allocated connections
			httpclient.getConnectionManager().shutdown();
		}

		Log.d("SURVEY", "Background task finished");
		return response;
	}

    /**
     * getAction() must be set before this is called, because switching on a null enum throws
     * NullPointerException.
     */
    private HttpRequestBase initRequestBase(String req)
    {
        HttpRequestBase http = null;
        switch (getAction())
        {
            case GET:
                http = new HttpGet(req);
                break;
            case POST:
                http = new HttpPost(req);
                break;
            case DELETE:
                http = new HttpDelete(req);
                break;
            case PUT:
                http = new HttpPut(req);
                break;
        }
        setHeaders(http);
        // Calls the overload that attaches the body, not the setter for the payload field.
        setPayload(http);
        return http;
    }

    private void setHeaders(final HttpRequestBase http)
    {
        http.setHeader(ACCEPT, APPLICATION_JSON);
    }

    /**
     * A string payload is attached only to POST and PUT. A file payload skips the instanceof check
     * and casts directly, so it must only be used with POST or PUT.
     */
    private void setPayload(final HttpRequestBase http)
    {
        String payload = getPayload();
        if(payload != null && http instanceof HttpEntityEnclosingRequestBase)
        {
            Log.i("SURVEY", "payload: " + payload);
            try
            {
                // For example, the payload {"a":1} is sent as UTF-8 with content type
                // application/json.
                StringEntity entity = new StringEntity(payload, ENCODING);
                entity.setContentType(APPLICATION_JSON);
                entity.setContentEncoding(ENCODING);
                ((HttpEntityEnclosingRequestBase) http).setEntity(entity);
            } catch (UnsupportedEncodingException e) {
                // When this happens, the request goes out with no body.
                Log.e("SURVEY", "Unsupported Encoding, using default: " + " " + e.getMessage());
            }
        }else{

            // A missing file is skipped, so the request goes out with no body.
            if(getPayLoadFilePath() != null && getPayLoadFilePath().exists()){
                FileEntity entity = new FileEntity(getPayLoadFilePath(), APPLICATION_JSON);
                entity.setContentEncoding(ENCODING);
                ((HttpEntityEnclosingRequestBase) http).setEntity(entity);
            }
        }
    }
    
    /**
     * Reads the stream to its end byte by byte, then decodes it with
     * ByteArrayOutputStream.toString. It does not close the stream, which stays owned by the
     * caller.
     */
    public static String readInputStreamAsString(final InputStream is) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int result = bis.read();
        while(result != -1) {
            byte b = (byte)result;
            buf.write(b);
            result = bis.read();
        }        
        return buf.toString();
    }
    
    /**
     * Fills result from a 200 response. JSON and I/O errors are only logged and leave the status
     * unset, so RestResult.hasError reports true.
     */
    private void processResponse(final HttpResponse response, final boolean welnebex, final RestResult result)
    {
        HttpEntity entity = response.getEntity();
    	
        final int statusCode = response.getStatusLine().getStatusCode();
        final String message = response.getStatusLine().getReasonPhrase();

        if (entity != null)
        {
            try
            {
            	String responseString = EntityUtils.toString(entity);
                
            	Log.i("SURVEY","Results: " + responseString);
                processResponseString(welnebex, result, statusCode, message, responseString);
            }
            catch (JSONException e)
            {
               Log.d("SURVEY",e.toString());
            }
            catch (IOException e)
            {
                Log.d("SURVEY",e.toString());
            }
        }
        else  //TODO: does this ever happen?
        {
        	Log.i("SURVEY","Response entity = null");
        }
    }

	/**
	 * Sets the status and body from the response text in three ways: an array, an envelope object,
	 * or a plain object. For example, {"status":{...},"response":{...}} with welnebex true stores
	 * the parsed status and then the inner response object. A missing key makes getJSONObject
	 * throw JSONException, which callers catch.
	 */
	private void processResponseString(final boolean welnebex, final RestResult result, final int statusCode, final String message,
			String responseString) throws JSONException {
		if(!getResponseIsArray())
		{
			JSONObject responseJson = new JSONObject(responseString);
			if(welnebex)
			{
				JSONObject statusJson = responseJson.getJSONObject(STATUS_LABEL);
				if(statusJson == null)
				{
					result.setStatus(null);
				}
				else
				{
					RequestStatus stat = RequestStatus.createFromJSON(statusJson);
					Log.d("License",stat.getMethod());
					result.setStatus(stat);
				}
				
				responseJson = responseJson.getJSONObject(RESPONSE_LABEL);
			}
			result.setResponse(responseJson);
			
		}
		else
		{
			JSONArray responseArray = new JSONArray(responseString);
			result.setArrayResponse(responseArray);
			// Arrays carry no envelope, so the status comes from the HTTP status line instead.
			final RequestStatus requestStatus = new RequestStatus(statusCode, getObjectPath(), 
			    	message);
			result.setStatus(requestStatus);
		}
	}

	/**
	 * Concatenates the base URL, the object path, and each argument as "/arg". For example, base
	 * B, path "p" and arguments {"a","b"} give "Bp/a/b".
	 */
	private String formatRequest(final String... parameters)
	{
		final StringBuffer buf = new StringBuffer();
		buf.append(getBaseUrl());
		buf.append(getObjectPath());
		if (parameters != null)
		{
			for (int i = 0; i < parameters.length; i++)
			{
                buf.append("/");
                buf.append(parameters[i]);
			}
		}
		
		// The api_key string resource is found by name through ResourceFinder, and the uuid comes
		// from WelneBex.UM.
		if(getBaseUrl().contains("https://api.service.example/a/api/"))
		{
			buf.append("?");
			buf.append("apiKey=");
	        
	    	Context cntx = WelneBex.getContext();
			String apiKey = cntx.getString(ResourceFinder.getResourceId(cntx, R.string.class, "api_key"));
			buf.append(apiKey);
			buf.append("&uuid=");
	        buf.append(WelneBex.UM.getUuid());
		}
		
		return buf.toString();
	}
}
