/*
 * Fetches the user's book description from the server, then makes sure its EPUB content is cached
 * locally. doInBackground posts the panel member ID and turns the response's "book" object into an
 * EpubBook. downloadBook then looks that book up in the SQLite cache by URL and downloads only
 * when no cached copy with HTML exists. A download reads the EPUB, keeps the data of its third
 * content resource as the HTML, and saves the book to the cache. A cache hit only refreshes the
 * book's saved-on record.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import database_helpers.DbBookCache;

import java.io.InputStream;

import net.welnebex.android.model.EpubBook;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.embee_pay.R;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.epub.EpubReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBook extends WelneBexAsyncTask<User, Void, EpubBook> {
	private static final String GET_BOOK_METHOD_NAME = "surveyanalytics.welnebex.book";
	private Context cntx;
	/** Default timeout for establishing or reading content (in milliseconds) */
    public static final int REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT = 10000;
    /**
     * Both timeouts are used by downloadBook: 10 s to connect, 60 s between reads.
     */
    public static final int REST_REQUEST_SOCKET_TIMEOUT_DEFAULT = 60000;
	
	public GetBook(Context context,
			IWelneBexAsyncTaskListener<EpubBook> handler) {
		
		super(context, handler);
		this.cntx = context;
	}

	@Override
	protected EpubBook doInBackground(User... params) {
		User user = params[0];
		EpubBook epubBook = null;
				
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String jsonString = json.toString();
				
		RestRequest request = new RestRequest();

		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(GET_BOOK_METHOD_NAME);
		
		RestResult result = request.getData(null);
		
		if (checkNoErrors(result)) {
			JSONObject jsonObj = result.getResponse();
			
			try {
				JSONObject book = jsonObj.getJSONObject("book");
				epubBook = new EpubBook();
				epubBook.fromJSONObj(book, "");
				
				// Replaces the server's book with the cached or downloaded one that downloadBook
				// returns.
				epubBook = downloadBook(epubBook);
			} catch (JSONException e) {
				// the book, as far as it was read, is returned
			}
		}
		
		return epubBook;
	}
	protected EpubBook downloadBook(EpubBook bookLink) {
		// The database is opened only for the lookup and closed before any network work starts.
		SQLiteDatabase db = new DbBookCache(cntx).getReadableDatabase();
		EpubBook cachedBook;
		
		try {
			cachedBook = EpubBook.getBook(db, bookLink.getUrl());
		} finally {
			db.close();
		}
		
		// Checking null first avoids calling getHtml on a missing entry; an entry with empty HTML
		// counts as not cached and is downloaded again.
		if (cachedBook == null || cachedBook.getHtml() == null || "".equals(cachedBook.getHtml())) {

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT);
			HttpConnectionParams.setSoTimeout(httpParameters, REST_REQUEST_SOCKET_TIMEOUT_DEFAULT);
			
			HttpClient client = new DefaultHttpClient(httpParameters);

			String req = bookLink.getUrl();
			HttpGet get = new HttpGet(req);
			
			try {
				Log.i("Epub", "executing request: " + req);
			    // Execute the GET call and obtain the response
			    HttpResponse getResponse = client.execute(get);
			    Log.d("Epub", "status: " + getResponse.getStatusLine().toString());

			    if (getResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			    	HttpEntity responseEntity = getResponse.getEntity();
			    	InputStream inputStream = responseEntity.getContent();

			    	EpubReader reader = new EpubReader();
			    	Book book = reader.readEpub(inputStream);

					// Index 2 needs at least three content resources; with fewer, the call throws,
					// and the catch below turns that into an error message.
					bookLink.setHtml(new String(book.getContents().get(2).getData()));
			    }

			    // Saving happens whatever the status code, so a non-200 reply stores the book
			    // without HTML, and the next call finds the HTML empty and downloads again.
			    db = new DbBookCache(cntx).getWritableDatabase();
			    try {
			    	bookLink.save(db);
			    } finally {
			    	db.close();
			    }
			} catch (Exception e) {
				// download failures leave the book uncached and are reported as an error
				setErrorMessage(cntx.getString(R.string.error_performing_operation));
			} finally {
				   // Runs on both success and failure, so the client's connections are released
				   // either way.
				   client.getConnectionManager().shutdown();   
			}
			Log.d("Epub", "Background task finished");
			// The link object is returned even after a failed download, carrying whatever HTML was
			// set on it.
			cachedBook = bookLink;
		} else {
			db = new DbBookCache(cntx).getReadableDatabase();
			try {
				cachedBook.updateSavedOn(db);
			} finally {
				db.close();
			}
		}
		
		
		return cachedBook;
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.loading_book;
	}

	@Override
	protected void handleSuccess(EpubBook resultObject) {

	}

	@Override
	protected void handleError(EpubBook resultObject) {

	}

}
