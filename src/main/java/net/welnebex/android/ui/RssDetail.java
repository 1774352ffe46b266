/*
 * Shows the cached RSS feed as horizontally swipeable pages, one ViewFlipper child per item, each
 * with a title, a description and a WebView loading the item's URL. onCreate builds every page up
 * front from RssItem.getRssFeedList(), so that list must be filled before launch and be in the
 * same order as the index passed in EXTRA_RSS_ITEM_INDEX. Touches from the activity and from each
 * WebView go to one GestureDetector. Its FlingListner flips pages and sets the action bar title
 * from the list entry at the new displayed child. Each page's progress bar is reached by its
 * chrome client through the WebView tag.
 */
package net.welnebex.android.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.markupartist.android.widget.ActionBar;

import net.welnebex.android.netcounter.model.RssItem;
import net.welnebex.android.ui.embee_pay.R;

public class RssDetail extends WelneBexActivity {
	/**
	 * Intent extra holding the feed-list position of the page to show first; if it is absent, 0 is
	 * used.
	 */
	public static String EXTRA_RSS_ITEM_INDEX="RssDetail_EXTRA_RSS_ITEM_INDEX";

	private ViewFlipper rootFlipper;
	private GestureDetector gestureDetector;
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rss_detail_flipper);

		gestureDetector = new GestureDetector(this, new FlingListner());

		rootFlipper=(ViewFlipper)findViewById(R.id.rootFlipper);

		actionBar = (ActionBar) findViewById(R.id.actionbar);

		setHomeAction(actionBar);

		int index = getIntent().getIntExtra(EXTRA_RSS_ITEM_INDEX, 0);

		LayoutInflater inflater = getLayoutInflater();

		int i=0;
		for (RssItem curItem : RssItem.getRssFeedList()) {
			ViewGroup rssDetail = (ViewGroup) inflater.inflate(R.layout.rss_detail_item, null);
			TextView txtRssTitle = (TextView) rssDetail.findViewById(R.id.txtRssTitle);
			TextView txtRssDetail = (TextView) rssDetail.findViewById(R.id.txtRssDetail);
			final ProgressBar progressBar = (ProgressBar) rssDetail.findViewById(R.id.progressBar1);

			// Pass touches to the fling detector as well so swiping works over the page
			WebView wvRssDetail=new WebView(this)
											{
												@Override
												public boolean onTouchEvent(MotionEvent ev) {
													gestureDetector.onTouchEvent(ev);
													return super.onTouchEvent(ev);
												}
											};
			// Determinate mode, so the values the chrome client passes to setProgress show as a
			// filled fraction.
			progressBar.setIndeterminate(false);
			wvRssDetail.getSettings().setBuiltInZoomControls(true);
			// The tag lets CustomWebChromeClient, which is handed only the WebView, find this
			// page's own bar.
			wvRssDetail.setTag(progressBar);
			wvRssDetail.setWebViewClient(new CustomWebViewClient());
			wvRssDetail.setWebChromeClient(new CustomWebChromeClient());


			// Add the webview into the view.
			rssDetail.addView(wvRssDetail);

			txtRssTitle.setText(curItem.getTitle());
			txtRssDetail.setText(curItem.getDescription());
			wvRssDetail.loadUrl(curItem.getUrl());

			i++;
			// Children are added in list order, so a child's position equals its feed-list
			// position; the initial selection and the fling handler rely on this.
			rootFlipper.addView(rssDetail);
		}

		rootFlipper.setDisplayedChild(index);
		actionBar.setTitle(RssItem.getRssFeedList().get(index).getTitle());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		// Touches that no view consumed arrive here and go to the same detector; returning false
		// reports them as unhandled.
		return false;
	}

	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads followed links inside the same page view; returning true stops the system from
			// handling the URL itself.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			super.onFormResubmission(view, dontResend, resend);
		}

	}

	private class CustomWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			final ProgressBar progressBar = (ProgressBar) view.getTag();

			// At 100 the bar is hidden; any lower value shows it again, so a new link load in the
			// same view brings it back.
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			}
			else {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
			}
		}
	}

	public class FlingListner implements GestureDetector.OnGestureListener{
		public boolean onDown(MotionEvent e) {
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocity_x, float velocity_y) {
			float velocity=velocity_x;
			// Only horizontal speed counts, in pixels per second; below 1000 in either direction
			// nothing happens. Example: velocity_x of -1500 (finger moving left) gives swipeDir -1
			// and the next page, while +1500 gives the previous page.
			if(Math.abs(velocity)>1000){
				int swipeDir = velocity>0?1:-1;

				if(swipeDir<0){
					rootFlipper.setInAnimation(RssDetail.this, R.anim.slide_in_right);
					rootFlipper.setOutAnimation(RssDetail.this, R.anim.slide_out_left);
					// ViewAnimator wraps around, so next from the last page goes to the first and
					// previous from the first goes to the last.
					rootFlipper.showNext();
				}
				else{
					rootFlipper.setInAnimation(RssDetail.this, R.anim.slide_in_left);
					rootFlipper.setOutAnimation(RssDetail.this, R.anim.slide_out_right);
					rootFlipper.showPrevious();
				}

				// The title is read back from the flipper's current position rather than tracked
				// separately, so it stays right after a wrap.
				RssItem curItem = RssItem.getRssFeedList().get(rootFlipper.getDisplayedChild());
				actionBar.setTitle(curItem.getTitle());
			}
			// Returns false, so the fling is not reported as consumed.
			return false;
		}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}

}
