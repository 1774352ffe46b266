/*
 * Holds one comment of the kind a DiaryItem keeps in its list: id, source id, source name, text
 * and a Joda DateTime creation time, with conversion to and from JSON. Creation dates arriving as
 * strings are parsed with the pattern yyyy-MM-dd HH:mm:ss.S. getFormatedCreationDate turns the
 * stored time into a relative label, or into a medium date for older comments. fromJsonArray
 * builds a list by running fromJSONObj on each array element.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.welnebex.android.controller.JSONenabled;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryComment implements JSONenabled, Serializable{

	private int id;
	private int sourceID;
	private DateTime creationDate;
	private String text;
	private String sourceName;
	private static final String KEY_id = "id";
	private static final String KEY_sourceID = "sourceID";
	private static final String KEY_creationDate = "creationDate";
	private static final String KEY_sourceName = "sourceName";
	private static final String KEY_text = "text";
	public static final String RECEIVED_DATE_FORMAT = "yyyy-MM-dd";
	private static final String DATE_FROMAT = "yyyy-MM-dd HH:mm:ss.S";
	private static final String DISPLAY_DATE_FROMAT = "yyyy-MM-dd";

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
	public void setSourceID(int sourceID) {
		this.sourceID = sourceID;
	}
	public int getSourceID() {
		return sourceID;
	}
	
	

	public void setCreationDate(DateTime creationDate) {
		this.creationDate = creationDate;
	}

	/**
	 * Any parse failure, including a null string or one in another layout, is swallowed. The
	 * previous creation date stays in place, which is null on a new object.
	 */
	public void setCreationDate(String dateString) {

		try {
			DateTimeFormatter dateFormatter = DateTimeFormat.forPattern(DATE_FROMAT);
			DateTime date = dateFormatter.parseDateTime(dateString);

			setCreationDate(date);

		} catch (Exception e) {
		}

	}

	/**
	 * creationDate must be set. The Calendar uses the device's default time zone and locale.
	 */
	public Calendar getCreationDateObj() {

		SimpleDateFormat df = new SimpleDateFormat(DISPLAY_DATE_FROMAT);

		Calendar c = Calendar.getInstance();
		c.setTime(new Date(creationDate.getMillis()));

		return c;
	}

	public DateTime getCreationDate() {
		return creationDate;
	}

	/**
	 * diff is the elapsed time in seconds. Under 20 minutes the label is Few seconds ago, which
	 * also covers future times because their diff is negative. Integer division gives 2700 s as 45
	 * minutes ago and 7200 s as 2 hours ago. A day or more prints the medium date in the default
	 * locale. A null creationDate gives an empty string.
	 */
	public String getFormatedCreationDate() {

		DateTimeFormatter dateFormatter = DateTimeFormat.mediumDate();
		DateTime now = new DateTime();

		String text = "";

		if (creationDate != null) {
			long lnow = now.getMillis();
			long lcreationDate = creationDate.getMillis();
			long diff = (lnow - lcreationDate) / 1000;

			if (diff < 60) { // < 1 minute
				text = "Few seconds ago";
			} else if (diff < 20 * 60) { // < 20 minutes
				text = "Few seconds ago";
			} else if (diff < 60 * 60) { // < 1 hour display in minutes
				long mins = diff / 60;
				text = String.format("%d minutes ago", mins);
			} else if (diff < 24 * 60 * 60) { // < 1 day display in hours
				long hrs = diff / 3600;
				text = String.format("%d hours ago", hrs);
			}

			else { // older: display the date
				text = dateFormatter.print(creationDate.getMillis());
			}
		}

		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getSourceName() {
		return sourceName;
	}

	@Override
	public String toJSON() {

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(KEY_id, getId());
			jsonObj.put(KEY_sourceID, getSourceID());
			jsonObj.put(KEY_sourceName, getSourceName());
			jsonObj.put(KEY_creationDate, getCreationDate());
			jsonObj.put(KEY_text, getText());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObj.toString();
	}

	@Override
	public void fromJSON(String jsonString, String jsonFolder) {
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			fromJSONObj(jsonObj, "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every key is required and is read in this order. The first missing or mistyped key ends the
	 * reading and keeps the values already set. creationDate goes through the string parser, so a
	 * value in the wrong layout leaves the date unchanged without an exception.
	 */
	@Override
	public void fromJSONObj(JSONObject jsonObj, String jsonFolder) {
		try {

			setId(jsonObj.getInt(KEY_id));
			setText(jsonObj.getString(KEY_text));
			setSourceID(jsonObj.getInt(KEY_sourceID));
			setSourceName(jsonObj.getString(KEY_sourceName));
			setCreationDate(jsonObj.getString(KEY_creationDate));

		} catch (JSONException jse) {
			jse.printStackTrace();
		}
	}

	/**
	 * Elements that are not objects are logged and skipped. Incomplete objects are still added,
	 * holding whatever fields were read before the failure.
	 */
	public static List<DiaryComment> fromJsonArray(JSONArray jsonComments) {

		List<DiaryComment> comments = new ArrayList<DiaryComment>();
		for (int i = 0; i < jsonComments.length(); i++) {
			try {
				JSONObject comment = jsonComments.getJSONObject(i);
				DiaryComment newComment = new DiaryComment();
				newComment.fromJSONObj(comment, "");
				comments.add(newComment);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return comments;
	}
}
