package net.welnebex.android.controller;

import org.json.JSONObject;

/**
 * <p>
 * Implementing class can retrieve itself from and persist itself in a JSON
 * object.
 * </p>
 */
public interface JSONenabled {

	/**
	 * Persist the state of this object into a JSON string.
	 */
	String toJSON();

	/**
	 * Load the state of this object to the data in JSON
	 */
	void fromJSON(String jsonStr, String jsonFolder);

	/**
	 * Load the state of the object to the data in JSONObject.
	 * 
	 * @param jsonObj
	 * @param jsonFolder
	 */
	void fromJSONObj(JSONObject jsonObj, String jsonFolder);
}
