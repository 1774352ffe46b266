/*
 * Holds a forum discussion with an id, name, description, creation date text and topic count. It
 * is built only from a JSON array through fromJSONArray, which parses each element with the
 * private fromJSONObj. Unlike the other models it does not implement the JSON interface, and it
 * keeps the creation date as raw text.
 */
package net.welnebex.android.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumDiscussion {
	
	private static String TAG = "GetDiscussionTask";
	
	/**
	 * Raw JSON text of the object this instance was parsed from.
	 */
	private String originalString;
	private int id;
	private String name;
	private String description;
	private String creationDate;
	private List<ForumTopic> topics;
	private int topicCount;

	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}
	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}
	public String getCreationDate() {
		return creationDate;
	}
	public void setTopics(List<ForumTopic> topics) {
		this.topics = topics;
	}
	public List<ForumTopic> getTopics() {
		return topics;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
	public void setTopicCount(int topicCount) {
		this.topicCount = topicCount;
	}
	public int getTopicCount() {
		return topicCount;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	
	public static List<ForumDiscussion> fromJSONArray(JSONArray jarray){
		
		List<ForumDiscussion> discussions = new ArrayList<ForumDiscussion>();
		int discussionCount = jarray.length();		
		
		for(int i=0;i<discussionCount;i++)
		{
			try
			{
				JSONObject nextDiscussionJO = jarray.getJSONObject(i);
				ForumDiscussion curDiscussion = new ForumDiscussion();
				curDiscussion.fromJSONObj(nextDiscussionJO);
				discussions.add(curDiscussion);
			}
			catch(JSONException e)
			{
				Log.e(TAG,e.toString());
			}
		}
		
		// The logged count is the array length, which includes any elements skipped above.
		Log.i(TAG,discussionCount + " surveys loaded");
		
		return discussions;	
	}
	
	private void fromJSONObj(JSONObject jsonObj){
		try
		{	
			originalString = jsonObj.toString();
			// A missing or non-numeric id throws here, after originalString is set, and the
			// instance is still added to the list with the remaining fields unset.
			setId            (jsonObj.getInt("id"));
			setName(jsonObj.optString("name"));
			setDescription   (jsonObj.optString("description"));
			setCreationDate  (jsonObj.optString("creationDate"));
			setTopics(topics);
			setTopicCount    (jsonObj.optInt("topicCount"));

		}
		catch(JSONException jse)
		{
			Log.e(TAG,"Eception parsing " + jse);
		} 
	}
}
