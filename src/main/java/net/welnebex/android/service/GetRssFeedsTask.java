/*
 * Retrieves a list of RSS feed items for a user from the same rss service method that GetRSS
 * calls. The request carries the panel member ID and appVersion. A reply that passes checkNoErrors
 * is read from its RSS_FEED_KEY array into RssItem objects. The result is never null: every
 * failure path returns an empty list.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.model.RssItem;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRssFeedsTask extends
WelneBexAsyncTask<User, Integer, List<RssItem>> {

	private static final String TAG = "GetRssFeedsTask";
	/**
	 * Public so other code can read the same reply key.
	 */
	public static final String RSS_FEED_KEY = "rssFeed";
	private static final String GET_RSSFEEDS_METHOD_NAME = "surveyanalytics.welnebex.rss";

	public GetRssFeedsTask(Context context,
			IWelneBexAsyncTaskListener<List<RssItem>> handler) {
		super(context, handler);
	}

	@Override
	protected List<RssItem> doInBackground(User... param) {
		Log.i(TAG, "GetRssFeedTask.doInBackground");

		// Only the first User argument is used.
		User user = param[0];
		JSONObject json = new JSONObject();

		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("WelneBex-Client-Version", appVersion);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String jsonString = json.toString();

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(GET_RSSFEEDS_METHOD_NAME);

		RestResult result = request.getData(null);
		List<RssItem> rssfeeds = new ArrayList<RssItem>();
		
		if (checkNoErrors(result)) {
			JSONObject jsonObj = result.getResponse();
			// A null reply ends early with the empty list.
			if (jsonObj == null)
				return rssfeeds;

			if (jsonObj.has(RSS_FEED_KEY)) {
				try {
					// On a JSONException the error is logged and the empty list created above is
					// returned.
					rssfeeds = RssItem.fromJSONArray(jsonObj
							.getJSONArray(RSS_FEED_KEY));

				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
		return rssfeeds;
	}

	@Override
	protected void handleSuccess(List<RssItem> result) {
		Log.i(TAG, "GetRewardsTask.handleSuccess");
	}

	@Override
	protected void handleError(List<RssItem> result) {

	}

	@Override
	protected int getProgressMessageId() {
		return R.string.getting_rss_feeds;
	}
}
