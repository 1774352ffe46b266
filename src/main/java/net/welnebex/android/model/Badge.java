/*
 * Holds a badge's id, name, description and image address, and builds badges from JSON.
 * fromJSONObj copies whichever of id, name and description are present, then derives the image
 * address from the id, so the id must be read first. fromJSONArray keeps only the badges that
 * parsed without error.
 */
package net.welnebex.android.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Badge {
	private static final String TAG = Badge.class.getSimpleName();
	private long id;
	private String name, description, imageUrl;

	public Badge() {
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String url) {
		this.imageUrl = url;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public String getDescription() {
		return this.description;
	}

	public boolean fromJSONObj(JSONObject jsonObj) {
		boolean result = true;

		try {
			if (jsonObj.has("id")) {
				this.setId(jsonObj.getLong("id"));
			}
			if (jsonObj.has("name")) {
				this.setName(jsonObj.getString("name"));
			}
			if (jsonObj.has("description")) {
				this.setDescription(jsonObj.getString("description"));
			}
			// The address is built even when id is absent; a new badge then uses id 0. With id 7
			// the address ends in badges/7/image.
			String imageurl = String.format("%sservices/rest/badges/%d/image", "http://api.reward-service.example/", getId());
			this.setImageUrl(imageurl);

			Log.d(TAG, "Badge Loaded :Name" + this.getName()+" imageurl:"+this.getImageUrl());
		} catch (JSONException jse) {
			Log.e(TAG, "Exeption parsing badge : "+jse.toString());
			result = false;
		}
		// False only when reading a key that is present throws a JSONException.
		return result;
	}

	/**
	 * Deserialize a {@link Badge} from a {@link JSONArray} {@code data}.
	 * @param jsonArray
	 *            data to deserialize.
	 * @return A {@link List} of {@link Badge} objects
	 */
	public static List<Badge> fromJSONArray(JSONArray jsonArray) {
		// Elements that are not objects, and badges whose fromJSONObj returns false, are left out,
		// so the list can be shorter than the array.
		List<Badge> badges = new ArrayList<Badge>();
		int numItems = jsonArray.length();
		for (int i = 0; i < numItems; i++) {
			try {
				Badge b = new Badge();
				if (b.fromJSONObj(jsonArray.getJSONObject(i)))
					badges.add(b);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
		return badges;
	}

}
