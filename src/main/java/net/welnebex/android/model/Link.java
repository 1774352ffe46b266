/*
 * Holds one link read from a JSON object; fromJSONObj fills all four fields and the getters return
 * them unchanged.
 */
package net.welnebex.android.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A link a panel offers its members: title, subtitle, image and the url it opens.
 */
public class Link implements Serializable {

	private static final long serialVersionUID = 1L;
	private String title;
	private String subtitle;
	private String imageURL;
	private String url;

	public Link() {

	}

	public void fromJSONObj(JSONObject jsonObj, String type) {
		// optString turns a missing key into an empty string, so after this call no field is null.
		this.title = jsonObj.optString("title");
		this.subtitle = jsonObj.optString("subtitle");
		this.imageURL = jsonObj.optString("imageURL");
		this.url = jsonObj.optString("url");
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getImageURL() {
		return imageURL;
	}

	public String getUrl() {
		return url;
	}
}
