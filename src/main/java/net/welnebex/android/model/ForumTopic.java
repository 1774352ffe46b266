/*
 * Models a forum topic with its author, title, subtitle, text, creation date and nested comments,
 * all parsed from JSON. fromJSONArray and fromJSON both go through fromJSONObj. That method hands
 * the comments array to ForumComment.fromJSONArray, so one topic carries its whole comment list.
 * Creation dates use the same text pattern as comments and are kept as Joda DateTime values.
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

public class ForumTopic implements JSONenabled, Serializable {

	private static final String TAG = null;
	private static final String DATE_FROMAT = "yyyy-MM-dd HH:mm:ss.S";
	/**
	 * Raw JSON text of the object last parsed.
	 */
	private String originalString;
	private int id;
	private String author;
	private String title;
	private String subtitle;
	private String text;
	private List<ForumComment> comments;
	private DateTime creationDate;
	

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public String getSubtitle() {
		return subtitle;
	}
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
	
	public void setComments(List<ForumComment> comments) {
		this.comments = comments;
	}
	public List<ForumComment> getComments() {
		return comments;
	}
	
	public void setCreationDate(DateTime creationDate) {
		this.creationDate = creationDate;
	}
	
	/**
	 * Any exception from parsing, such as for the empty string optString returns for a missing
	 * key, keeps the previous date.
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
	 * Empty string until a date is set; otherwise the locale's medium date-time form.
	 */
	public String getFormatedCreationDate(){
		DateTimeFormatter dateFormatter = DateTimeFormat.mediumDateTime();
		return creationDate == null ? "" : dateFormatter.print(creationDate.getMillis());
	}
		
	public static List<ForumTopic> fromJSONArray(JSONArray topicsJson){
		
		List<ForumTopic> topics = new ArrayList<ForumTopic>();
		int topicCount = topicsJson.length();		
		
		for(int i=0;i<topicCount;i++)
		{
			try
			{
				JSONObject nextTopicJO = topicsJson.getJSONObject(i);
				ForumTopic curTopic = new ForumTopic();
				// Elements that are not objects are logged and left out of the result.
				curTopic.fromJSONObj(nextTopicJO,"");
				topics.add(curTopic);
			}
			catch(JSONException e)
			{
				Log.e(TAG,e.toString());
			}
		}
		
		Log.i(TAG,topicCount + " surveys loaded");
		
		return topics;	
	}
	
	@Override
	public void fromJSONObj(JSONObject jsonObj, String type){
		try
		{	
			originalString = jsonObj.toString();
			// A missing id stops parsing before any other field is set. A missing comments array
			// throws after the text fields and date are set, leaving comments unchanged.
			setId            (jsonObj.getInt("id"));
			setTitle(jsonObj.optString("title"));
			setSubtitle(jsonObj.optString("subtitle"));
			setText   (jsonObj.optString("text"));
			setAuthor(jsonObj.optString("author"));
			setCreationDate  (jsonObj.optString("creationDate"));
			setComments(ForumComment.fromJSONArray(jsonObj.getJSONArray("comments")));

		}
		catch(JSONException jse)
		{
			Log.e(TAG,"Eception parsing " + jse);
		} 
	}
	
	@Override
	public String toJSON() {
		
		return null;
	}
	
	@Override
	public void fromJSON(String jsonString, String type) {
		JSONObject json;
		try {
			json = new JSONObject(jsonString);
			fromJSONObj(json,"");
		}
		catch (JSONException e) {}				
	}

}
