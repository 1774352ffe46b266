/*
 * Fetches an RSS descriptor for a user in the background and turns the feed it points to into
 * HTML. doInBackground posts the user's panel member ID to the rss service method and builds an
 * RSS object from the "rss" member of the reply. It then hands that object to downloadRss, which
 * fetches the object's URL with a plain HTTP GET and stores the XSLT output as the object's HTML.
 * The stylesheet is read from a raw resource through the Context kept in cntx, which also supplies
 * the error string. readRawTextFile is a standalone static helper that reads a raw resource as
 * text.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.welnebex.android.model.RSS;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRSS extends WelneBexAsyncTask<User, Void, RSS>{

	
	/**
	 * Kept so downloadRss and xsltTransform, which run after construction, can reach resources and
	 * strings.
	 */
	private Context cntx;
	private static final String GET_RSS_METHOD_NAME = "surveyanalytics.welnebex.rss";
	/**
	 * Connect timeout in milliseconds: 10 * 1000 = 10 s; the socket read timeout below is 60 *
	 * 1000 = 60 s.
	 */
	public static final int REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT = 10 * 1000;
    public static final int REST_REQUEST_SOCKET_TIMEOUT_DEFAULT = 60 * 1000;
	public GetRSS(Context context,
			IWelneBexAsyncTaskListener<RSS> handler) {
		super(context, handler);
		cntx=context;
	}
	@Override
	protected RSS doInBackground(User... param) {
		// Only the first User is read; an empty argument array throws
		// ArrayIndexOutOfBoundsException.
		User user = param[0];
		JSONObject json = new JSONObject();
		
		// If put fails, the object stays empty and the payload is sent as "{}" without the member
		// ID.
		try {
			json.put("panelMemberID", user.getPanelMemberID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonString = json.toString();
		
		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(GET_RSS_METHOD_NAME);

		RestResult result = request.getData(null);
		
		// Stays null when checkNoErrors fails or the reply has no "rss" object, so callers get
		// null rather than an empty RSS.
		RSS rss = null;
		if (checkNoErrors(result)) {
			 
			JSONObject response = result.getResponse();
			try {
				JSONObject rssJson = response.getJSONObject("rss");
				 rss = new RSS();
				 rss.fromJSONObj(rssJson, "") ;
				 // downloadRss returns the same object it was given, with the HTML set only after
				 // an HTTP 200.
				 rss = downloadRss(rss);
			} catch (JSONException e) {
				
			}
		}
		return rss;
	}
	
	protected RSS downloadRss(RSS rss)
    {
    	
    	// Timeouts go in through HttpParams, so every request made by this client uses them.
    	HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT);
        HttpConnectionParams.setSoTimeout(httpParameters,
                REST_REQUEST_SOCKET_TIMEOUT_DEFAULT);
         DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

         String req = rss.getUrl();
         HttpGet httpGet = new HttpGet(req);   
         try
         {
             Log.i("Epub", "executing request: " + req);
             HttpResponse response = httpClient.execute(httpGet);
             Log.d("Epub", "status: " + response.getStatusLine().toString());
		   	 // Any status other than 200 leaves the HTML unset and records no error message.
		   	 if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		   		String html;
		   		       HttpEntity entity = response.getEntity();
		   		    	 // xsltTransform returns "" on any transform failure, so the HTML can end
		   		    	 // up empty rather than unset.
		   		    	 html = xsltTransform(entity.getContent());
		   		    	 rss.setHtml(html);
		   	 }
         }                                     
         catch (Exception e) {
             // Any exception, such as a bad URL or a timeout, only sets the connect-failure
             // message; the RSS object is still returned without HTML.
             setErrorMessage(cntx.getString(R.string.error_unable_to_connect_to_server));
         } finally {
             // A new client is created on each call, so its connection manager is shut down here
             // to release its sockets whether or not the request succeeded.
             httpClient.getConnectionManager().shutdown();
         }
         Log.d("Epub", "Background task finished");
         return rss;
    }
	
	/**
	 * Perform an XSLT transform on the given XML document; returns an empty string on failure.
	 */
	private String xsltTransform(InputStream xml) {
		InputStream xsltStrm = null;
		try {
			// The stylesheet stream is opened first and closed in the finally block; the feed
			// stream passed in is not closed here.
			xsltStrm = cntx.getResources().openRawResource(R.raw.rss_xslt2);
			Source xsltSource = new StreamSource(xsltStrm);
			Source xmlSource = new StreamSource(xml);
			TransformerFactory transFact = TransformerFactory.newInstance();
			Transformer trans;
			
				trans = transFact.newTransformer(xsltSource);
				ByteArrayOutputStream res = new ByteArrayOutputStream();
	            StreamResult result = new StreamResult(res);
		        trans.transform(xmlSource, result);
		        // new String without a charset decodes the transform output with the platform
		        // default charset.
		        return new String(res.toByteArray());
		}
		catch (TransformerConfigurationException e) {
				e.printStackTrace();
		}
		catch (TransformerFactoryConfigurationError e) {
					e.printStackTrace();
		}
		catch (TransformerException e) {
					e.printStackTrace();
					
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// xsltStrm is still null if openRawResource threw, so the close is skipped.
			if (xsltStrm != null)
				try {
					xsltStrm.close();
				} catch (IOException e) {
					// not much to do now, is there?
				}
		}
		return "";
	}
	
	
	 /**
	  * Reads the resource line by line as ISO-8859-1 and ends every line with '\n', so a file
	  * without a final newline gains one; a read error returns null instead of partial text.
	  */
	 public static String readRawTextFile(Context ctx, int resId)
	 {
	      InputStream inputStream = ctx.getResources().openRawResource(resId);

	      InputStreamReader inputreader = null;
	      try {
	    	  inputreader = new InputStreamReader(inputStream, "ISO-8859-1");
	    	  BufferedReader buffreader = new BufferedReader(inputreader);
	    	  String line;
	    	  StringBuilder text = new StringBuilder();

	          try {
	    	  while (( line = buffreader.readLine()) != null) {
	    	    text.append(line);
	    	    text.append('\n');
	    	  }
	          } catch (IOException e) {
	            return null;
	          }
	    	  return text.toString();
	      }
	      catch (UnsupportedEncodingException e) {
	    	  return null;
	      }
	 }
	 
	@Override
	protected void handleSuccess(RSS result) {
		
	}

	@Override
	protected void handleError(RSS result) {
		
	}
	@Override
	protected int getProgressMessageId() {
		return R.string.loading_rss;
	}
	
}
