/*
 * Holds one answer option and converts it to and from JSON: its text, title, optional image path,
 * excludeRandomize and exclusiveOption values, parent option text and a list of discrete choice
 * levels. When fromJSONObj finds a non-empty path, it starts an image download through the shared
 * image cache. Display text is derived lazily: isLangRTL decides once whether the text is right to
 * left, and getDisplayText caches the text, reshaped when it is RTL. setText clears both caches so
 * they are recomputed. The nested DescreteChoiceLevel reads one level's ids and texts from a JSON
 * object.
 */
package net.welnebex.android.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.WelneBex;
import net.welnebex.android.controller.JSONenabled;
import net.welnebex.arabic.ArabicUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Answer implements JSONenabled, Serializable {
	public static String TAG = "Answer";
	private static final long serialVersionUID = -1484006775873183583L;

	protected long id;
	protected String text;
	protected String title;
	private List<DescreteChoiceLevel> levels;
	private String url;
	private int excludeRandomize;
	private int exclusiveOption = 0;

	private String parentOptionText;

	public String getTitle() {
		return title;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return getDisplayText();
	}

	public void setText(String text) {
		this.text = text;
		displayText = null;
		langChecked = false;
	}

	public String toJSON() {
		return toJSONObj().toString();
	}

	/**
	 * Caches for getDisplayText and isLangRTL. A null displayText and a false langChecked mean the
	 * values have not been computed for the current text.
	 */
	protected String displayText = null;
	protected String displayTitle = null;
	private boolean langRTL = false;
	private boolean langChecked = false;

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}

	/**
	 * Levels are not written. A null text becomes an empty string, so the text key is always
	 * present. A null title, url or parentOptionText leaves its key out, because JSONObject.put
	 * removes a key given null.
	 */
	public JSONObject toJSONObj() {
		JSONObject answerJSON = new JSONObject();
		try {
			answerJSON.put("id", this.id);
			answerJSON.put("text", this.text == null ? "" : this.text);
			answerJSON.put("title", this.title);
			answerJSON.put("url", this.url);
			answerJSON.put("excludeRandomize", this.excludeRandomize);
			answerJSON.put("exclusiveOption", this.exclusiveOption);
			answerJSON.put("parentOptionText", this.parentOptionText);
		} catch (JSONException jse) {
		}

		return answerJSON;
	}

	/**
	 * The folder argument is not passed on. A parse failure is logged and leaves the object
	 * unchanged.
	 */
	public void fromJSON(String jsonString, String userDataFolder) {
		try {
			JSONObject json = new JSONObject(jsonString);
			fromJSONObj(json, null);
		} catch (JSONException e) {
			Log.e(TAG, "Exception parsing " + jsonString);
		}
	}

	public void fromJSONObj(JSONObject nextAnswer, String userDataFolder) {
		try {
			if (nextAnswer.has("id")) {
				id = nextAnswer.getLong("id");
			}
			// When both topcStarterVw and text are present, text is read last and wins. The field
			// is assigned directly rather than through setText, so display values already cached
			// stay as they are.
			if (nextAnswer.has("topcStarterVw")) {
				text = nextAnswer.getString("topcStarterVw");
			}
			if (nextAnswer.has("text")) {
				text = nextAnswer.getString("text");
			}
			// A missing url becomes an empty string, which the check below treats as no image.
			url = nextAnswer.optString("url", "");
			//parse levels
			JSONArray levels = nextAnswer.optJSONArray("levels");
			if (levels != null)
				this.setLevels(DescreteChoiceLevel.fromJsonArray(levels));
			
			if (!"".equals(url)) {
				// The stored relative path is appended to a fixed host to form the download
				// address, and null is passed as startDownload's second argument.
				ImageCacheGeneral.getInstance(WelneBex.getContext())
						.startDownload("http://api.questionnaire-data.example" + url, null);
			}

			// Absent keys give 0 for the two ints and an empty string for parentOptionText.
			this.excludeRandomize = nextAnswer.optInt("excludeRandomize");
			this.exclusiveOption = nextAnswer.optInt("exclusiveOption");
			this.parentOptionText = nextAnswer.optString("parentOptionText");
		} catch (JSONException jse) {
			Log.e(TAG, "Exception loading answer: " + jse.toString());
		}
	}

	/**
	 * The value set here lasts only once langChecked is true. Before that, the first isLangRTL
	 * call recomputes langRTL and overwrites it.
	 */
	public void setLangRTL(boolean langRTL) {
		this.langRTL = langRTL;
	}

	/**
	 * Computed once per text. The result is true only when the current user's default language is
	 * RTL and the text has Arabic letters; for example, an RTL language with Latin-only text gives
	 * false. A current user must exist.
	 */
	public boolean isLangRTL() {
		boolean result = false;
		if (langChecked) {
			result = this.langRTL;
		} else {
			langChecked = true;
			User u = WelneBex.UM.getCurrentUser();
			langRTL = false;
			if (UserLanguage.isRTL(u.getDefaultLanguage().getLanguageId())) {
				if (ArabicUtilities.hasArabicLetters(getText()))
					langRTL = true;
			}
			result = this.langRTL;
		}

		return result;
	}

	/**
	 * On the first call after setText, the text is reshaped if isLangRTL is true and then stored;
	 * later calls return the stored string.
	 */
	public String getDisplayText() {
		if (displayText == null) {
			if (this.isLangRTL())
				displayText = ArabicUtilities.reshape(getText());
			else
				displayText = getText();
		}

		return displayText;
	}

	public void setLevels(List<DescreteChoiceLevel> levels) {
		this.levels = levels;
	}

	public List<DescreteChoiceLevel> getLevels() {
		return levels;
	}

	public void setExcludeRandomize(int excludeRandomize) {
		this.excludeRandomize = excludeRandomize;
	}

	public int getExcludeRandomize() {
		return excludeRandomize;
	}

	public void setParentOptionText(String parentOptionText) {
		this.parentOptionText = parentOptionText;
	}

	public String getParentOptionText() {
		return parentOptionText;
	}

	public void setExclusiveOption(int exclusiveOption) {
		this.exclusiveOption = exclusiveOption;
	}

	public int getExclusiveOption() {
		return exclusiveOption;
	}

	public static class DescreteChoiceLevel implements JSONenabled, Serializable {
		private static final long serialVersionUID = 1L;
		private long levelID;
		private long featureID;
		private String featureText;
		private String levelText;

		public void setLevelID(long levelID) {
			this.levelID = levelID;
		}
		
		/**
		 * Elements that are not JSON objects are logged and skipped. Every object becomes a level,
		 * even when some of its keys are missing.
		 */
		public static List<DescreteChoiceLevel> fromJsonArray(JSONArray levelsJson) {
			List<DescreteChoiceLevel> levels = new ArrayList<Answer.DescreteChoiceLevel>();
			for (int i = 0; i < levelsJson.length(); i++) {
				try {
					JSONObject levelJson = levelsJson.getJSONObject(i);
					DescreteChoiceLevel level = new DescreteChoiceLevel();
					level.fromJSONObj(levelJson, "");
					levels.add(level);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return levels;
		}

		public long getLevelID() {
			return levelID;
		}

		public void setFeatureID(long featureID) {
			this.featureID = featureID;
		}

		public long getFeatureID() {
			return featureID;
		}

		public void setFeatureText(String featureText) {
			this.featureText = featureText;
		}

		public String getFeatureText() {
			return featureText;
		}

		public void setLevelText(String levelText) {
			this.levelText = levelText;
		}

		public String getLevelText() {
			return levelText;
		}

		@Override
		public String toJSON() {
			return null;
		}

		@Override
		public void fromJSON(String jsonString, String jsonFolder) {
			try {
				JSONObject jsonObj = new JSONObject(jsonString);
				fromJSONObj(jsonObj, jsonFolder);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void fromJSONObj(JSONObject jsonObj, String jsonFolder) {
			try {
				levelID = jsonObj.getLong("levelID");
				featureID = jsonObj.getLong("featureID");
				featureText = jsonObj.getString("featureText");
				levelText = jsonObj.getString("levelText");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
