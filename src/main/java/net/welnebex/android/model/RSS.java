/*
 * Holds one RSS-style item (title, subtitle, image URL, link and HTML) and converts it to and from
 * JSON. toJSON writes four fields, and fromJSONObj reads the same four keys. html is neither
 * written nor read, so it can only be set through setHtml.
 */
package net.welnebex.android.model;

import java.io.Serializable;

import net.welnebex.android.controller.JSONenabled;

import org.json.JSONException;
import org.json.JSONObject;

public class RSS implements JSONenabled, Serializable {

	private static final long serialVersionUID = -1231532366265143380L;
	private String title;
	private String subtitle;
	private String imageURL;
	private String url;
	private String html;

	public RSS() {

	}

	@Override
	public String toJSON() {
		JSONObject rss = new JSONObject();
		try {

			// Null fields are dropped, since org.json removes a key mapped to null.
			rss.put("title", title);
			rss.put("subtitle", subtitle);
			rss.put("imageURL", imageURL);
			rss.put("url", url);


		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rss.toString();
	}

	@Override
	public void fromJSON(String jsonString, String type) {
		try {
			JSONObject json = new JSONObject(jsonString);
			fromJSONObj(json, "");	    	    	

		} catch (JSONException e) {
			// Malformed JSON is only printed, and the fields stay unchanged.
			e.printStackTrace();
		}

	}

	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		// optString returns "" for missing keys, so after parsing these four fields are never
		// null.
		this.setTitle(jsonObj.optString("title"));
		this.setSubtitle(jsonObj.optString("subtitle"));
		this.setImageURL(jsonObj.optString("imageURL"));
		this.setUrl(jsonObj.optString("url"));
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getSubtitle() {
		return this.subtitle;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getImageURL() {
		return this.imageURL;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getHtml() {
		return this.html;
	}


}
