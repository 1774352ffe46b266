/*
 * A titled link with a subtitle and a url that can be written to JSON and read back from it, one
 * object at a time or as a list through fromJSONArray.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameLink implements JSONenabled, Serializable {

	private static final long serialVersionUID = 1L;
	private String title;
	private String subtitle;
	private String url;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toJSON() {
		JSONObject gamelink = new JSONObject();
		// Stays empty if building the JSON fails, so callers get an empty string rather than
		// partial output.
		String s = "";

		try {
			gamelink.put("title", title);
			gamelink.put("subtitle", subtitle);
			gamelink.put("url", url);

			s = gamelink.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return s;
	}

	@Override
	public void fromJSON(String jsonString, String type) {
		
		JSONObject gamelink;

		try {
			gamelink = new JSONObject(jsonString);
			fromJSONObj(gamelink, type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		// Missing keys become empty strings through optString.
		setTitle(jsonObj.optString("title"));
		setSubtitle(jsonObj.optString("subtitle"));
		setUrl(jsonObj.optString("url"));
	}
	
	public static List<GameLink> fromJSONArray(JSONArray jsonArray){
		
		List<GameLink> gameLinks = new ArrayList<GameLink>();
		
		// Elements that are not objects are printed to the error stream and skipped.
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject gameLinkJson = jsonArray.getJSONObject(i);
				GameLink gameLink = new GameLink();
				gameLink.fromJSONObj(gameLinkJson, "");
				gameLinks.add(gameLink);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return gameLinks;	
	}
}
