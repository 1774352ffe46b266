/*
 * Holds a user's answer: its text, the selected answer ids and ranks, plus a content URI, custom
 * values and a signature path. toJSONObj and fromJSONObj exchange parentId, text, ranks and
 * answerIds only; the other fields live in memory. Profile and Question each own one instance.
 */
package net.welnebex.android.model;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response implements JSONenabled, Serializable {

	private static final long serialVersionUID = 8725861887798747990L;

	private long parentId; // id of object that response applies to
	private String text;
	private List<Short> ranks = null; // for ranking questions 
	private List<Long> answerIds;
	private String contentUri;
	private HashMap<String,String> customValues;
	private Path signaturePath;

	public JSONObject toJSONObj() {
		JSONObject response = new JSONObject();
		try {
			response.put("parentId", parentId);
			response.put("text", text);
			// ranks and answerIds are omitted when null, so an absent key reads back as null.
			if (ranks != null) {
				JSONArray ranksArry = new JSONArray(ranks);
				response.put("ranks", ranksArry);
			}
			if (answerIds != null) {
				JSONArray answerIdsArry = new JSONArray(answerIds);
				response.put("answerIds", answerIdsArry);
			}

		} catch (JSONException e) {
		}
		// A JSONException is swallowed, and the partly filled object is returned.
		return response;
	}

	@Override
	public String toJSON() {		
		JSONObject response = toJSONObj();		
		return response.toString();		
	}

	@Override
	public void fromJSON(String jsonString, String type) {
		try {
			JSONObject response = new JSONObject(jsonString);
			fromJSONObj(response, "");
		} catch (JSONException e) {
		}

	}

	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		// A missing parentId becomes 0, and a missing text becomes "" rather than null.
		this.parentId = jsonObj.optLong("parentId");
		this.text = jsonObj.optString("text");

		JSONArray ranksArry = jsonObj.optJSONArray("ranks");
		// When "ranks" is absent, the existing list is left untouched instead of being cleared.
		if (ranksArry != null) {
			ranks = new ArrayList<Short>();
			for (int i=0; i < ranksArry.length(); i++) {
				int intRank = 0;
				try {
					// A non-integer entry leaves intRank at 0, so the entry is stored as 0 rather
					// than skipped.
					intRank = ranksArry.getInt(i);
				} catch (JSONException e) {
				}
				// Narrowing to short wraps out-of-range values. Example: 70000 is stored as 4464.
				Short rank = Integer.valueOf(intRank).shortValue();
				ranks.add(rank);
			}
		}

		JSONArray ansIds = jsonObj.optJSONArray("answerIds");
		// When "answerIds" is absent, the existing list is kept. A non-numeric entry is added as
		// 0.
		if (ansIds != null) {
			answerIds = new ArrayList<Long>();
			for (int i=0; i < ansIds.length(); i++) {
				Long ansId = 0L;
				try {
					ansId = ansIds.getLong(i);
				} catch (JSONException e) {
				}
				answerIds.add(ansId);			
			}
		}		
	}

	/**
	 * @return the parentId
	 */
	public long getParentId() {
		return parentId;
	}

	/**
	 * @param parentId
	 *            the parentId to set
	 */
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	/**
	 * @return the value
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text
	 *            the value to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * @return the answerIds
	 */
	public List<Long> getAnswerIds() {
		return answerIds;
	}

	/**
	 * @param answerIds
	 *            the answerIds to set
	 */
	public void setAnswerIds(List<Long> answerIds) {
		this.answerIds = answerIds;
	}

	/**
	 * @return the ranks
	 */
	public List<Short> getRanks() {
		return ranks;
	}

	/**
	 * @param ranks
	 *            the ranks to set
	 */
	public void setRanks(List<Short> ranks) {
		this.ranks = ranks;
	}

	/**
	 * Only answerIds and text are reset; ranks, parentId and the in-memory fields remain.
	 */
	public void clear() {		
		answerIds = null;
		text = null;
	}

	public void setContentUri(String contentUri) {
		this.contentUri = contentUri;
	}

	public String getContentUri() {
		return this.contentUri;
	}

	public void setCustomValues(HashMap<String,String> customValues) {
		this.customValues = customValues;
	}

	public HashMap<String,String> getCustomValues() {
		return this.customValues;
	}

	public void setSignaturePath(Path signaturePath) {
		this.signaturePath = signaturePath;
	}

	public Path getSignaturePath() {
		return this.signaturePath;
	}

}
