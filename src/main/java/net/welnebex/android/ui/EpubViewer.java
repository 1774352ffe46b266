/*
 * Fetches a book for the current user in the background, shows its HTML in a WebView, and keeps
 * the reader's scroll position. onCreate starts GetBook, and asyncTaskCompleted stores the result
 * in curBook, sets the title and loads the HTML. When the page reports full progress, the chrome
 * client scrolls to the saved offset. onPause saves the current offset into the book through a
 * DbBookCache database.
 */
package net.welnebex.android.ui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.markupartist.android.widget.ActionBar;

import database_helpers.DbBookCache;

import net.welnebex.android.WelneBex;
import net.welnebex.android.model.EpubBook;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetBook;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.embee_pay.R;

public class EpubViewer extends WelneBexActivity implements
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<EpubBook> {
	private WebView epubView;
	private ActionBar epubActionbar;
	/**
	 * Null until a fetch succeeds; onPause skips saving while it is null.
	 */
	private EpubBook curBook = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.epub_viewer);
		GetBook getBook = new GetBook(this, this);
		User user = WelneBex.UM.getCurrentUser();
		getBook.execute(user);
		getBook.setIsActive(true);
		epubActionbar = (ActionBar) findViewById(R.id.epubViewerActionbar);
		epubView = (WebView) findViewById(R.id.epubView);
		epubView.setWebChromeClient(new CustomWebChromeClient());
		setHomeAction(epubActionbar );

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		if (curBook != null) {
			curBook.setScrollY(epubView.getScrollY());
			SQLiteDatabase db = new DbBookCache(this).getWritableDatabase();
			try {
				curBook.updateScrolly(db);			 
			} finally {
				// The finally block closes the database even if updateScrolly throws.
				db.close(); 
			}
		}
		super.onPause();
	}

	@Override
	public void asyncTaskCompleted(Object sender, EpubBook result,
			boolean hadError) {
		if (!hadError) {
			curBook = result;
			epubActionbar.setTitle(result.getTitle());
			epubView.loadDataWithBaseURL(null, result.getHtml(), "text/html", "UTF-8", null);
		}

	}

	private class CustomWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view,
				int newProgress) {
			super.onProgressChanged(view, newProgress);
			if(newProgress==100){
				// The scroll runs 100 ms after progress reaches 100 and uses the offset stored in
				// curBook.
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						epubView.scrollTo(0,
								curBook.getScrollY());
					}
				}, 100);
			}

		}
	}
}
