/*
 * Holds one RSS feed entry and converts it to and from JSON. Static helpers parse a JSON array
 * into items, build ten sample items and keep a shared feed list. Parsing passes from fromJSON to
 * fromJSONObj, which fills title, author, description and url. The id and timestamp take no part
 * in the JSON form.
 */
package net.welnebex.android.netcounter.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RssItem implements JSONenabled, Serializable {

	private static final String AUTHOR = "author";
	private static final String DESCRIPTION = "description";
	private static final String TITLE = "title";

	private static final String URL = "url";

	private static final String TAG = "RssItem";

	private String title;
	private String description;
	private String url;
	private int id;
	private String timestamp;
	private String author;

	// list of RssItem cached locally
	private static List<RssItem> rssFeedList;


	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getTimestamp() {
		return this.timestamp;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor() {
		return this.author;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public static ArrayList<RssItem> getTestItems() {

		ArrayList<RssItem> retVal = new ArrayList<RssItem>();
		for(int i=0;i<10;i++){
			RssItem item = new RssItem();
			item.title = "Rss item title " + i;
			item.timestamp = "3/262012";
			item.author = "author " + i;
			item.description = "The description of the rss feed " + i + " will be shown here, this can be collasped or expanded. This could be very long but this is only for a test";
			retVal.add(item);
		}
		return retVal;
	}

	/**
	 * Each element is parsed on its own. An element that is not a JSON object is logged and
	 * skipped, so the result may be shorter than the array. An empty array gives an empty list.
	 */
	public static List<RssItem> fromJSONArray(JSONArray jsonArray) {
		ArrayList<RssItem> items = new ArrayList<RssItem>();

		final int numItems = jsonArray.length();
		for (int i = 0; i < numItems; i++) {
			try {
				RssItem item = new RssItem();
				item.fromJSONObj(jsonArray.getJSONObject(i), null);
				items.add(item);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}

		return items;
	}

	/**
	 * Missing keys become empty strings rather than null, and the folder argument is not used.
	 */
	@Override
	public void fromJSONObj(JSONObject jsonObject, String jsonFolder) {
		this.setTitle(jsonObject.optString(TITLE, ""));
		this.setAuthor(jsonObject.optString(AUTHOR, ""));
		this.setDescription(jsonObject.optString(DESCRIPTION, ""));
		this.setUrl(jsonObject.optString(URL, ""));
	}

	/**
	 * Null fields are left out, since JSONObject.put with a null value removes the key. On a JSON
	 * error the partial object is still returned.
	 */
	@Override
	public String toJSON() {
		JSONObject rssItem = new JSONObject();
		try {
			rssItem.put(TITLE, title);
			rssItem.put(AUTHOR, author);
			rssItem.put(DESCRIPTION, description);
			rssItem.put(URL, url);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return rssItem.toString();

	}

	/**
	 * Malformed input is ignored, leaving the item's fields unchanged.
	 */
	@Override
	public void fromJSON(String jsonRaw, String jsonFolder) {
		try {
			JSONObject rssItem = new JSONObject(jsonRaw);
			this.fromJSONObj(rssItem, "");
		} catch (JSONException e) {
			return;
		}

	}

	/**
	 * The list is static, so it is one list for all users of RssItem, and it is null until set.
	 */
	public static void setRssFeedList(List<RssItem> rssFeedList) {
		RssItem.rssFeedList = rssFeedList;
	}

	public static List<RssItem> getRssFeedList() {
		return rssFeedList;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
