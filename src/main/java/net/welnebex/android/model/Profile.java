/*
 * Models one profile item read from JSON: an id, title, numeric type code, selectable answers, and
 * a Response that holds the entered text and the selected answer ids. fromJSONObj fills the fields
 * through the setters, and the static fromJSONArray builds a list, skipping entries that fail to
 * parse. The type code picks the icon in getImageResourceId and decides isTextType and
 * getIsDefault. isLangRTL is computed on its first call and then cached, and it drives the list
 * layout choice and whether getDisplayName and getDisplayValue reshape Arabic text. Those display
 * strings are cached until setName, setValue or a parsed "value" clears them.
 */
package net.welnebex.android.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.WelneBex;
import net.welnebex.android.controller.JSONenabled;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.arabic.ArabicUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements JSONenabled, Serializable {

	/**
	 * Type codes compared against type. Negative values are the hardcoded entries. LOGOUT and
	 * APP_METERING appear in neither getIsDefault nor isTextType; LOGOUT only selects an icon.
	 */
	public static final int PROFILE_TYPE_HARDCODE_LOGOUT = -6; 
	public static final long PROFILE_TYPE_HARDCODE_APP_METERING = -7L;
	public static final long PROFILE_TYPE_HARDCODE_OFFLINE_SURVEYS = -5; 
	public static long PROFILE_TYPE_INPUT = 10; 
	public static long PROFILE_TYPE_SELECTONE = 20;
	public static long PROFILE_TYPE_DATE = 30; 
	/**
	 * setType maps this code to PROFILE_TYPE_DATE, and type is only assigned through setType, so
	 * getType never returns 24.
	 */
	private static long PROFILE_TYPE_DATE_OLD = 24; 
	public static long PROFILE_TYPE_MULTI_SELECT = 21; 
	public static long PROFILE_TYPE_MULTI_LINE_TEXT = 1; 
	public static long PROFILE_TYPE_SINGLE_LINE_TEXT_ = 2;
	public static long PROFILE_TYPE_CA_ZIPCODE = 12;
	public static long PROFILE_TYPE_NUMERIC = 35;

	public static long PROFILE_TYPE_HARDCODE_FNAME = -1; 
	public static long PROFILE_TYPE_HARDCODE_LNAME = -2; 
	public static long PROFILE_TYPE_HARDCODE_EMAIL = -3;
	public static long PROFILE_TYPE_HARDCODE_LANGUAGE = -4;

	private static final long serialVersionUID = 1L;

	protected static String TAG = "Profile";

	private long id;
	private String name;
	private long type;
	private List<ProfileAnswer> answers;
	private Response response;
	private boolean isDefault;
	/**
	 * Null means the display name must be rebuilt on the next getDisplayName call.
	 */
	private String displayName = null;
	/**
	 * Null means the display value must be rebuilt on the next getDisplayValue call.
	 */
	private String displayVal = null;
	/**
	 * Plain flag exposed through setOn and isOn; nothing else in this class reads it.
	 */
	private boolean on = false;

	/**
	 * Cached result of isLangRTL; it is only meaningful once langChecked is true.
	 */
	private boolean langRTL = false;
	private boolean langChecked = false;

	/**
	 * Both objects are created up front, so getValue, setSelectedAnswer and loadAnswers can use
	 * them without null checks.
	 */
	public Profile() {
		response = new Response();
		answers = new ArrayList<ProfileAnswer>();
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
		// Only the display string is reset; the cached RTL decision from isLangRTL keeps its
		// earlier value.
		this.displayName = null;
	}

	/**
	 * @return the answers
	 */
	public List<ProfileAnswer> getAnswers() {
		return answers;
	}

	/**
	 * Derived from type alone; true for email, first name, last name, language and offline
	 * surveys.
	 */
	public boolean getIsDefault() {
		return (type == Profile.PROFILE_TYPE_HARDCODE_EMAIL || 
				type == Profile.PROFILE_TYPE_HARDCODE_FNAME ||
				type == Profile.PROFILE_TYPE_HARDCODE_LNAME ||
				type == Profile.PROFILE_TYPE_HARDCODE_LANGUAGE ||
				type == Profile.PROFILE_TYPE_HARDCODE_OFFLINE_SURVEYS
				);
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return response.getText();
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.response.setText(value);
		this.displayVal = null;
	}

	/**
	 * Replaces any earlier selection with a one-element list holding the answer's id. Passing null
	 * sets answerIds to null rather than to an empty list.
	 */
	public void setSelectedAnswer(ProfileAnswer answer) {
		if (answer != null) {
			List<Long> answerIds = new ArrayList<Long>();
			answerIds.add(answer.getId());
			response.setAnswerIds(answerIds);
		} else {
			response.setAnswerIds(null);
		}
	}

	/**
	 * Example: type 30 (date) or -3 (email) returns true, while 20 (select one) and 21 (multi
	 * select) return false.
	 */
	public boolean isTextType() {
		return Profile.PROFILE_TYPE_INPUT == getType() ||
				Profile.PROFILE_TYPE_DATE == getType() ||
				Profile.PROFILE_TYPE_MULTI_LINE_TEXT == getType() ||
				Profile.PROFILE_TYPE_CA_ZIPCODE == getType() ||
				Profile.PROFILE_TYPE_SINGLE_LINE_TEXT_ == getType() ||
				Profile.PROFILE_TYPE_NUMERIC == getType() ||
				PROFILE_TYPE_HARDCODE_FNAME == getType() ||
				PROFILE_TYPE_HARDCODE_LNAME == getType() ||
				PROFILE_TYPE_HARDCODE_EMAIL == getType();
	}

	/**
	 * @return the response
	 */
	public Response getResponse() {
		return response;
	}

	/**
	 * @return the type
	 */
	public long getType() {
		return type;
	}

	/**
	 * @param type the type to set; the old date type is mapped to the current one
	 */
	public void setType(long type) {

		// Example: setType(24) stores 30, so old date items are treated the same as current ones
		// everywhere else.
		if (type == PROFILE_TYPE_DATE_OLD)
			this.type = PROFILE_TYPE_DATE;
		else
			this.type = type;
	}

	@Override
	public String toJSON() {
		return null;
	}

	/**
	 * Malformed JSON is swallowed without a log and leaves the object unchanged; the type argument
	 * is ignored.
	 */
	@Override
	public void fromJSON(String jsonString, String type) {
		try {
			JSONObject profile = new JSONObject(jsonString);
			fromJSONObj(profile, "");
		} catch (JSONException e) {
		}
	}

	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		// Every key is optional. A JSONException part way through, such as a non-numeric "id",
		// stops the remaining keys but keeps those already set.
		try { 				
			if (jsonObj.has("id"))
				setId(jsonObj.getLong("id"));
			if (jsonObj.has("title"))				
				setName(jsonObj.getString("title"));
			if (jsonObj.has("type")) 
				setType(jsonObj.getLong("type"));
			if(jsonObj.has("value")){
				// Writes the Response directly instead of calling setValue, and clears the cached
				// display value the same way.
				response.setText(jsonObj.getString("value"));
				this.displayVal = null;
			}
			if (jsonObj.has("answers")) {
				// Answers are appended to the existing list, so parsing the same object twice
				// yields each answer twice.
				loadAnswers(jsonObj.getJSONArray("answers"));
			}
		} catch (JSONException jse) {
			Log.e(TAG, "Exception loading question: " + jse);
		}		 
	}

	public int getImageResourceId() {

		// Starting value; each branch below overwrites it.
		int imgResourceId = R.drawable.profile_freeform;				
		if (this.type == Profile.PROFILE_TYPE_INPUT ||
				this.type == Profile.PROFILE_TYPE_MULTI_LINE_TEXT ||
				this.type == Profile.PROFILE_TYPE_SINGLE_LINE_TEXT_) {			  	
			imgResourceId = R.drawable.profile_freeform;
		} else if (this.type == Profile.PROFILE_TYPE_SELECTONE) { 
			imgResourceId = R.drawable.profile_singleselect;
		} else if (this.type == Profile.PROFILE_TYPE_MULTI_SELECT) {
			imgResourceId = R.drawable.profile_multiselect;
		} else if (this.type == Profile.PROFILE_TYPE_CA_ZIPCODE) {
			imgResourceId = R.drawable.profile_address;
		} else if (this.type == Profile.PROFILE_TYPE_DATE) {
			imgResourceId = R.drawable.profile_date;
		} else if (this.type == Profile.PROFILE_TYPE_NUMERIC) {
			imgResourceId = R.drawable.profile_freeform;
		} else if(this.type == Profile.PROFILE_TYPE_HARDCODE_EMAIL){
			imgResourceId = R.drawable.profile_email;
		} else if (this.type == Profile.PROFILE_TYPE_HARDCODE_LANGUAGE) {
			imgResourceId = R.drawable.profile_language;
		} else if (this.type == Profile.PROFILE_TYPE_HARDCODE_OFFLINE_SURVEYS) {
			imgResourceId = R.drawable.offline_survey_icon;
		} else if(this.type == Profile.PROFILE_TYPE_HARDCODE_LOGOUT){
			imgResourceId = R.drawable.sign_out;
		}
		else {			    		
			// Every type not matched above lands here, including first name (-1), last name (-2),
			// app metering (-7) and the default 0.
			imgResourceId = R.drawable.profile_name;
		}
		return imgResourceId;
	}

	/**
	 * Receives null as the type argument. The logged count is the array length, including any
	 * entries that were skipped.
	 */
	public static List<Profile> fromJSONArray(JSONArray jarray) {
		int numProfiles = jarray.length();
		ArrayList<Profile> profiles = new ArrayList<Profile>();
		for (int i=0; i < numProfiles; i++) {
			try {
				JSONObject profileJson = jarray.getJSONObject(i);
				Profile profile = new Profile();
				profile.fromJSONObj(profileJson, null);
				profiles.add(profile);			
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
		Log.i(TAG, numProfiles + " profiles loaded");
		return profiles;
	}

	/**
	 * An element that is not an object is logged and skipped, while the remaining elements are
	 * still added.
	 */
	private void loadAnswers(JSONArray jsonArr) {		
		int length = jsonArr.length();
		for (int i=0; i < length; i++) {
			try {
				ProfileAnswer answer = new ProfileAnswer();
				answer.fromJsonObj(jsonArr.getJSONObject(i));
				this.answers.add(answer);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
	}	

	public void setLangRTL(boolean langRTL) {
		this.langRTL = langRTL;
	}

	public boolean isLangRTL() {
		if (langChecked) {			
			return langRTL;
		}

		// RTL only when the user's language is RTL and the name or value contains Arabic letters
		User currentUser = WelneBex.UM.getCurrentUser();
		this.langRTL = false;
		if(UserLanguage.isRTL(currentUser.getDefaultLanguage().getLanguageId())){
			if(ArabicUtilities.hasArabicLetters(this.getName()) ||
					ArabicUtilities.hasArabicLetters(this.getValue())){
				langRTL = true;
			}
		}
		// setName and setValue do not clear this flag, so the result reflects the name and value
		// present at the first call.
		this.langChecked = true;
		return langRTL;
	}


	public int getListItemLayout() {
		int resourceID = -1;

		boolean isRtlText = isLangRTL();

		if(isRtlText){
			resourceID = R.layout.profile_list_item_rtl;
		}else{
			resourceID = R.layout.profile_list_item;
		}

		return resourceID;
	}
	/**
	 * Returns true when the given root id is not the one for the current text direction. Example:
	 * an RTL profile with a root of R.id.list_item returns true.
	 */
	public boolean needToChangeItemLayout(int curRootId){

		int listItemId = -1;
		if(this.isLangRTL()){
			listItemId = R.id.list_item_rtl;
		}else{
			listItemId = R.id.list_item;
		}

		return curRootId != listItemId;
	}


	/**
	 * Reshapes the name through ArabicUtilities only when isLangRTL holds; otherwise the raw name
	 * is cached.
	 */
	public String getDisplayName(){
		if (displayName == null) {
			if(isLangRTL()){
				displayName = ArabicUtilities.reshape(this.getName());
			}else{
				displayName = this.getName();
			}
		}
		return displayName;
	}

	public String getDisplayValue(){
		if (displayVal == null) {
			if(isLangRTL()){
				displayVal = ArabicUtilities.reshape(this.getValue());
			}else{
				displayVal = this.getValue();
			}
		}
		return displayVal;
	}

	public void setOn(boolean on){
		this.on = on;
	}

	public boolean isOn(){
		return this.on;
	}
}
