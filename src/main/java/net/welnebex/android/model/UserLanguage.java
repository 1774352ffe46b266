/*
 * Pairs a numeric language id with a display name, and converts that pair to and from a JSON
 * object with the fields languageId and language. The fixed table from getLanguages supplies the
 * known pairs. getLangFrom looks a pair up by id, and isRTL flags right-to-left ids. User saves
 * its default language with toJSON and restores it with fromJSON; when none is set, it uses id -1
 * with an empty name.
 */
package net.welnebex.android.model;

import java.io.Serializable;

import net.welnebex.android.controller.JSONenabled;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLanguage implements JSONenabled, Serializable {
	private static final long serialVersionUID = 1L;
	private int languageId;
	
	private String language;
	
	public UserLanguage() {
		
	}
	
	public UserLanguage(int langId, String language) {
		this.languageId = langId;
		this.language = language;
	}
	
	/**
	 * Returns only the display name, so lists of these objects show readable names; it is null for
	 * an instance made with the no-argument constructor and never filled.
	 */
	public String toString() {
		return this.language;
	}
	
	/**
	 * @return the languageId
	 */
	public int getLanguageId() {
		return languageId;
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}
	
	public static UserLanguage[] getLanguages() {
		// Builds a new array of new objects on each call, so a caller can change the result
		// without affecting later calls. Ids are not contiguous, and the entries are sorted by
		// name.
		UserLanguage[] languages = new UserLanguage[] {
				new UserLanguage(10, "Arabic"),
				new UserLanguage(110, "Armenian"),
				new UserLanguage(246, "Azerbaijani"),
				new UserLanguage(50, "Baltic"),
				new UserLanguage(244, "Bulgarian"),
				new UserLanguage(230, "Catalan"),	
				new UserLanguage(70, "Chinese (Simplified - gb2312)"),
				new UserLanguage(80, "Chinese (Traditional - Big5)"),
				new UserLanguage(240, "Croatian"),
				new UserLanguage(60, "Cyrillic"),
				new UserLanguage(220, "Czech"),	
				new UserLanguage(160, "Danish"),
				new UserLanguage(3, "Dutch"),
				new UserLanguage(0, "English"),		
				new UserLanguage(150, "Finnish"),
				new UserLanguage(190, "Flemish"),
				new UserLanguage(2, "French"),
				new UserLanguage(1, "German"),	
				new UserLanguage(210, "Greek"),
				new UserLanguage(40, "Hebrew"),
				new UserLanguage(247, "Hindi"),	
				new UserLanguage(130, "Hungarian"),
				new UserLanguage(241, "Icelandic"),
				new UserLanguage(6, "Italian"),
				new UserLanguage(90, "Japanese"),
				new UserLanguage(243, "Khmer"),
				new UserLanguage(100, "Korean"),
				new UserLanguage(248, "Latvian"),
				new UserLanguage(200, "Norwegian"),
				new UserLanguage(120, "Polish"),
				new UserLanguage(5, "Portuguese"),
				new UserLanguage(180, "Romanian"),
				new UserLanguage(7, "Russian"),
				new UserLanguage(249, "Serbian"),
				new UserLanguage(170, "Slovakian"),
				new UserLanguage(242, "Slovenian "),
				new UserLanguage(4, "Spanish"),
				new UserLanguage(140, "Swedish"),
				new UserLanguage(30, "Thai"),
				new UserLanguage(20, "Turkish"),
				new UserLanguage(245, "Vietnamese"),	
			};
		
		return languages;
	}//end getLanguages()
	
	public static UserLanguage getLangFrom (int langId) {
		// Scans the table in order and returns the first entry with a matching id, or null if none
		// matches; for example, 2 gives French and -1 gives null.
		UserLanguage[] langs = getLanguages();
		UserLanguage result = null;
		for (UserLanguage lang : langs) {
			if (lang.getLanguageId() == langId) {
				result = lang;
				break;
			}//end if
		}//end for
		
		return result;
	}//end getLangFrom()
	
	public static boolean isRTL (int languageId) {
		// Ids 10 and 40 are treated as right-to-left.
		switch (languageId) {
		case 10:
			// Arabic
			return true;
		case 40:
			// Hebrew
			return true;
		}
		
		// Every other id is treated as left-to-right, including -1 for no language.
		return false;
	}//end isRTL()
	
	/**
	 * Extracts the languageId and language from this object and renders them into
	 * JavaScript Object Notation (JSON) format.
	 */
	public String toJSON () {
		JSONObject defaultLang = new JSONObject();
		// Errors from put are ignored, so a string is still returned, and org.json leaves a null
		// name out of the object.
		try {
			defaultLang.put("languageId", languageId);
			defaultLang.put("language", language);
		} catch (JSONException jse) {
			
		}
		return defaultLang.toString();
	}//end toJSON()
	
	/**
	 * Sets this object state based on a JSON string representation.
	 * @param strData The JSON formatted string.
	 * @param dataType not used
	 */
	public void fromJSON (String strData, String dataType) {
		try {
			// Malformed input is ignored and leaves the current fields unchanged.
			JSONObject defaultLang = new JSONObject(strData);
			fromJSONObj(defaultLang, "");
		} catch (JSONException jse) {
			
		}
	}//end fromJSON()
	public void fromJSONObj (JSONObject jsonObj, String dataType ) {
		try {
			// The id is assigned before the name is read, so a record that has languageId but no
			// language keeps the new id and the old name.
			this.languageId = jsonObj.getInt("languageId");
			this.language = jsonObj.getString("language");
		} catch (JSONException e) {
			
		}
	}

}//end UserLanguage
