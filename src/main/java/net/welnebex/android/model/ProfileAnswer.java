/*
 * Holds one answer choice parsed from JSON; toString returns its text, so a list adapter shows it
 * directly.
 */
package net.welnebex.android.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One choice of a select-one or multi-select profile question.
 */
public class ProfileAnswer implements Serializable {

	private static final long serialVersionUID = 1L;
	private long id;
	private String text;

	public ProfileAnswer() {

	}

	public void fromJsonObj(JSONObject jsonObj) throws JSONException {
		// getLong throws JSONException when the id is missing, while a missing text becomes empty.
		this.id = jsonObj.getLong("id");
		this.text = jsonObj.optString("text");
	}

	public long getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
}
