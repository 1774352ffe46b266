/*
 * Holds one diary entry with its id, author, title, text, comment count, posting time, creation
 * date string and list of DiaryComment objects, and converts it to and from JSON. fromJSONObj
 * requires only id and author and falls back to defaults for the other fields. It replaces the
 * comment list only when a comments array is present. toJSON writes the scalar fields but not the
 * comments. fromJsonArray runs fromJSONObj on each element of an array.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryItem implements JSONenabled, Serializable {

	private static final String KEY_id = "id";
	private static final String KEY_author = "author";
	private static final String KEY_title = "title";
	private static final String KEY_text = "text";
	private static final String KEY_commentCount = "commentCount";
	private static final String KEY_timePosted = "timePosted";
	private static final String KEY_creationDate = "creationDate";
	private static final String KEY_comments = "comments";

	public static final String RECEIVED_DATE_FORMAT = "yyyy-MM-dd";

	private int id;
	private String author;
	/**
	 * Kept as the received string; getCreationDateObj parses it again on each call.
	 */
	private String creationDate;
	private String timePosted;
	private int commentCount;
	/**
	 * Starts as an empty list, so getComments returns a list even when the JSON had no comments
	 * array. setComments replaces the reference.
	 */
	private List<DiaryComment> comments = new ArrayList<DiaryComment>();
	private String title;
	private String text;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor() {
		return author;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getCreationDate() {
		return creationDate;
	}

	/**
	 * Expects creationDate in yyyy-MM-dd form. The Calendar is set to midnight of that day in the
	 * default time zone.
	 */
	public Calendar getCreationDateObj() {

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = df.parse(creationDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar c = Calendar.getInstance();
		c.setTime(date);

		return c;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setTimePosted(String timePosted) {
		this.timePosted = timePosted;
	}

	public String getTimePosted() {
		return timePosted;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setComments(List<DiaryComment> comments) {
		this.comments = comments;
	}

	public List<DiaryComment> getComments() {
		return comments;
	}

	/**
	 * Comments are not written. A null author, title, text, creationDate or timePosted leaves its
	 * key out, because JSONObject.put removes a key given null.
	 */
	@Override
	public String toJSON() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(KEY_id, getId());
			jsonObj.put(KEY_author, getAuthor());
			jsonObj.put(KEY_title, getTitle());
			jsonObj.put(KEY_text, getText());
			jsonObj.put(KEY_commentCount, getCommentCount());
			jsonObj.put(KEY_creationDate, getCreationDate());
			jsonObj.put(KEY_timePosted, getTimePosted());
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
	 * id and author are required and read first. If either is missing, the exception skips every
	 * later field and leaves it as it was. The other keys fall back to empty strings, or to 0 for
	 * the comment count.
	 */
	@Override
	public void fromJSONObj(JSONObject jsonObj, String jsonFolder) {
		try {
			setId(jsonObj.getInt(KEY_id));
			setAuthor(jsonObj.getString(KEY_author));
			setTitle(jsonObj.optString(KEY_title, ""));
			setText(jsonObj.optString(KEY_text, ""));
			setCommentCount(jsonObj.optInt(KEY_commentCount, 0));
			setTimePosted(jsonObj.optString(KEY_timePosted, ""));
			setCreationDate(jsonObj.optString(KEY_creationDate, ""));

			JSONArray jsonComents = jsonObj.optJSONArray(KEY_comments);
			if (jsonComents != null) {
				setComments(DiaryComment.fromJsonArray(jsonComents));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Elements that are not objects are logged and skipped. An object missing id or author is
	 * still added, with its remaining fields at their defaults.
	 */
	public static List<DiaryItem> fromJsonArray(JSONArray jsonDiaryItems) {
		List<DiaryItem> diaryItems = new ArrayList<DiaryItem>();
		for(int i=0; i< jsonDiaryItems.length(); i++){
			try {
				JSONObject jsonDiaryItem = jsonDiaryItems.getJSONObject(i);
				DiaryItem diaryItem = new DiaryItem();
				diaryItem.fromJSONObj(jsonDiaryItem, "");
				diaryItems.add(diaryItem);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return diaryItems;
	}
}
