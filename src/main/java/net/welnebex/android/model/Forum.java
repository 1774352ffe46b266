/*
 * Describes a forum entry with a title, images, content, an item count and a point value, all
 * filled from JSON objects. Only keys present in the object overwrite a field, so absent keys keep
 * the defaults below. fromJSONArray builds one instance per array element, and the getDisplay
 * methods format the count and the points for display.
 */
package net.welnebex.android.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Forum implements JSONenabled, Serializable {
	
	private static final long serialVersionUID = 1L;
	public static String TAG = "Reward";

	String largeImageURL = null;
	String content = null;
	String id = null;
	String title = null;
	int itemCount = 0;
	/**
	 * Default that getDisplayDetails shows until the JSON supplies qPointValue.
	 */
	int qPointValue = 900000;
	String imageURL = null;

	public String getLargeImageURL() {
		return largeImageURL;
	}

	public void setLargeImageURL(String largeImageURL) {
		this.largeImageURL = largeImageURL;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * For example, title News with itemCount 3 gives "News (3)"; a null title prints as null.
	 */
	public String getDisplayTitle() {
		return String.format("%s (%d)",getTitle(),getItemCount());
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getItemCount() {
		return itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	/**
	 * With the default point value this gives "900000 points".
	 */
	public String getDisplayDetails() {
		return String.format("%d points", getqPointValue());
	}
	
	public int getqPointValue() {
		return qPointValue;
	}

	public void setqPointValue(int qPointValue) {
		this.qPointValue = qPointValue;
	}

	public String getImageURL() {
		return imageURL;
	}
	
	public void setImageURL(String imageURL){
		this.imageURL = imageURL;
	}

	@Override
	public String toJSON() {
		return null;
	}

	/**
	 * The type argument is ignored; malformed text is only logged.
	 */
	@Override
	public void fromJSON(String jsonString, String type) {
		
		
		try {
			JSONObject json = new JSONObject(jsonString);
			fromJSONObj(json, null);
			
		} catch (JSONException jse) {
			Log.e(TAG, "Error decoding JSON: " + jse.toString());
		}

	}
	
	@Override
	public void fromJSONObj(JSONObject jsonObj, String type){
		
		try {
			// getString and getInt throw for a value they cannot convert, which stops parsing and
			// keeps the fields already set.
			if(jsonObj.has("largeImageURL"))
				setLargeImageURL(jsonObj.getString("largeImageURL"));
			
			if(jsonObj.has("imageURL"))
				setImageURL(jsonObj.getString("imageURL"));
			
			if (jsonObj.has("content"))
				setContent(jsonObj.getString("content"));

			if (jsonObj.has("id"))
				setId(jsonObj.getString("id"));		

			if (jsonObj.has("title"))
				setTitle(jsonObj.getString("title"));

			if (jsonObj.has("qPointValue"))
				setqPointValue(jsonObj.getInt("qPointValue"));

			if (jsonObj.has("itemCount"))
				setItemCount(jsonObj.getInt("itemCount"));

			Log.e(TAG, "Reward Loaded : Title:" + title + " content:" + content);

		} catch (JSONException jse) {
			Log.e(TAG, "Exeption parsing reward : " + jse.toString());
		}
	}

	public static List<Forum> fromJSONArray(JSONArray jsonArray){
		
		List<Forum> forums = new ArrayList<Forum>();
		int numItems = jsonArray.length();

		// An element that is not an object is logged and skipped, so the list can be shorter than
		// the array.
		for(int i = 0 ; i < numItems; i++){
			try {
				Forum forum = new Forum();
				forum.fromJSONObj(jsonArray.getJSONObject(i),null);
				forums.add(forum);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}		
		return forums;	
	}
}
