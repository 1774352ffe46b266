/*
 * Models one forum comment (id, text, source name and creation date) parsed from JSON by
 * fromJSONObj, either singly through fromJSON or in bulk through fromJSONArray. The creation date
 * arrives as text in the DATE_FROMAT pattern and is kept as a Joda DateTime.
 * getFormatedCreationDate turns it back into the locale's medium date-time string.
 */
package net.welnebex.android.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.controller.JSONenabled;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumComment implements JSONenabled, Serializable {

	private static final String TAG = "Comment";
	private static final String DATE_FROMAT = "yyyy-MM-dd HH:mm:ss.S";
	private static final String DISPLAY_DATE_FROMAT = "yyyy-MM-dd HH:mm:ss.S";
	
	private static final long serialVersionUID = 4897772779366810777L;
	private String text;
	private DateTime creationDate;
	private String sourceName;
	private int id;
	
	public static List<ForumComment> fromJSONArray(JSONArray jsonArray) {

		List<ForumComment> comments = new ArrayList<ForumComment>();
		int numItems = jsonArray.length();

		// Elements that are not objects are logged and left out, so the list can be shorter than
		// the array.
		for (int i = 0; i < numItems; i++) {
			try {
				ForumComment comment = new ForumComment();
				comment.fromJSONObj(jsonArray.getJSONObject(i),null);
				comments.add(comment);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
		return comments;
	}

	
	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getText() {
		return text;
	}

	@Override
	public String toJSON() {
		return null;
	}

	@Override
	public void fromJSON(String jsonString, String type) {
		// Malformed JSON is logged and leaves this object unchanged.
		JSONObject json;
		try {
			json = new JSONObject(jsonString);
			fromJSONObj(json,"");
		} catch (JSONException e) {
			Log.e(TAG, "Exeption parsing comment : " + e.toString());
		}
	}

	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		
		try {
			// id is required: getInt throws when it is missing or not numeric, and then none of
			// the other fields are set.
			setId(jsonObj.getInt("id"));
			setText(jsonObj.optString("text"));
			// optString yields an empty string for a missing key, which the parser rejects, so
			// creationDate stays unchanged.
			setCreationDate(jsonObj.optString("creationDate"));
			setSourceName(jsonObj.optString("sourceName"));
		} catch (JSONException jse) {
			Log.e(TAG, "Exeption parsing reward : " + jse.toString());
		}
		
	}


	public void setCreationDate(DateTime creationDate) {
		this.creationDate = creationDate;
	}
	
	/**
	 * Any exception from parsing, including for empty text, is swallowed and keeps the previous
	 * date.
	 */
	public void setCreationDate(String dateString) {
		try {
			DateTimeFormatter dateFormatter = DateTimeFormat
					.forPattern(DATE_FROMAT);
			DateTime date = dateFormatter.parseDateTime(dateString);
			setCreationDate(date);
		} catch (Exception e) {
		}
	}

	public DateTime getCreationDate() {
		return creationDate;
	}

	/**
	 * Returns an empty string while no date is set.
	 */
	public String getFormatedCreationDate(){
		DateTimeFormatter dateFormatter = DateTimeFormat.mediumDateTime();
		return creationDate == null ? "" : dateFormatter.print(creationDate.getMillis());
	}
	
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	public String getSourceName() {
		return sourceName;
	}
}
