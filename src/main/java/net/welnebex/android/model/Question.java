/*
 * Models a question with an id, text, answers, a URL and a Response, and converts it both to and
 * from JSON. fromJSONObj reads the id, the text, the answers, the url and an optional nested
 * response; toJsonObj writes the same keys back. The display text is cached and reshaped when
 * isLangRTL finds both an RTL user language and Arabic letters in the text. setQuestionText resets
 * both the text cache and the RTL cache.
 */
package net.welnebex.android.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.WelneBex;
import net.welnebex.android.controller.JSONenabled;
import net.welnebex.arabic.ArabicUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question implements JSONenabled, Serializable {
	private static final long serialVersionUID = 1L;

	public static String TAG = "Question";

	protected long questionId;
	protected String questionText;
	/**
	 * Null means getDisplayQuestionText must rebuild it.
	 */
	protected String displayQuestionText = null;
	protected List<Answer> answers;

	private Response response;
	/**
	 * Starts empty, and fromJSONObj replaces it with optString, which yields "" when "url" is
	 * missing.
	 */
	private String url = "";

	private boolean langRTL = false;
	private boolean langChecked = false;

	public Question() {		
		answers = new ArrayList<Answer>();
		response = new Response();	
	}

	@Override
	public String toJSON() {		
		JSONObject question = toJsonObj();
		return question.toString();
	}

	/**
	 * A null questionText is written as "". A null response removes the "response" key, because
	 * org.json drops a null mapping. Answers are written in list order.
	 */
	public JSONObject toJsonObj() {
		JSONObject question = new JSONObject();
		try {
			question.put("id", this.questionId);
			question.put("text", this.questionText == null ? "" : this.questionText);
			question.put("response", response == null ? null : response.toJSONObj());
			question.put("url", url);

			JSONArray answersJson = new JSONArray();
			for (int i=0; i < this.answers.size(); i++) {
				Answer answer = this.answers.get(i);
				answersJson.put(answer.toJSONObj());
			}
			question.put("answers", answersJson);

		} catch (JSONException e) {
			// The exception is only printed, and the partly filled object is still returned.
			e.printStackTrace();
		}
		return question;	
	}  

	@Override
	public void fromJSON(String jsonString, String type) {		
		try {
			JSONObject json = new JSONObject(jsonString);	
			fromJSONObj(json, null);						

		} catch (JSONException e) {
			Log.e(TAG, "Exception parsing " + jsonString);
		}
	}

	/**
	 * Replaces the list instead of appending to it. A bad element throws out of this method, so
	 * fromJSONObj then skips "url" and "response".
	 */
	public void loadAnswers(JSONArray jsa) throws JSONException {
		int numAs = jsa.length();
		this.answers = new ArrayList<Answer>();
		for (int i=0; i < numAs; i++) {				
			JSONObject nextAnswer = jsa.getJSONObject(i);	
			Answer ans = new Answer();
			ans.fromJSONObj(nextAnswer, null);
			this.answers.add(ans);
		}	
	}

	public List<Answer> getAnswers() {
		return answers;
	}

	/**
	 * @return the questionId
	 */
	public long getQuestionId() {
		return questionId;
	}

	/**
	 * @param questionId the questionId to set
	 */
	public void setQuestionId(long questionId) {
		this.questionId = questionId;
	}

	/**
	 * @return the questionText
	 */
	public String getQuestionText() {
		return questionText;
	}

	/**
	 * @param questionText
	 *            the questionText to set
	 */
	public void setQuestionText(String questionText) {
		this.questionText = questionText;
		this.displayQuestionText = null;
		// Clearing langChecked makes the next isLangRTL call re-test the new text.
		this.langChecked = false;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	public Response getResponse() {
		return this.response;
	}

	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		Response res = null;

		try {	    			
			if (jsonObj.has("id")) {
				questionId = jsonObj.getLong("id");
			} else {
				Log.e(TAG, "Missing ID");
			}
			// When both keys are present, "text" wins because it is read second.
			if (jsonObj.has("topcStarterVw"))
				questionText = jsonObj.getString("topcStarterVw");
			if (jsonObj.has("text"))
				questionText = jsonObj.getString("text");
			if (jsonObj.has("answers")) 
				loadAnswers(jsonObj.getJSONArray("answers"));

			this.url = jsonObj.optString("url");

			// The existing Response is replaced only when a "response" object is present;
			// otherwise the current one stays.
			JSONObject respJson = jsonObj.optJSONObject("response");
			if (respJson != null) {
				res = new Response();
				res.fromJSONObj(respJson, "");
				this.response = res;
			}

		} catch (JSONException jse) {
			Log.e(TAG, "Exception loading question: "+jse);
		}   	
	}

	public void setLangRTL(boolean langRTL) {
		this.langRTL = langRTL;
	}

	public boolean isLangRTL() {
		if (this.langChecked) {
			return this.langRTL;
		}

		// The flag is set before the check runs, so later calls return the cached result.
		this.langChecked = true;
		User currentUser = WelneBex.UM.getCurrentUser();
		this.langRTL = false;
		// Both conditions must hold. Example: an RTL user with English text gives false.
		if(UserLanguage.isRTL(currentUser.getDefaultLanguage().getLanguageId())
				&& ArabicUtilities.hasArabicLetters(this.getQuestionText())){
			this.langRTL = true;
		}
		return langRTL;
	}

	public String getUrl() {
		return url;
	}

	public String getDisplayQuestionText(){
		if (this.displayQuestionText == null) {
			if(isLangRTL()){
				this.displayQuestionText = ArabicUtilities.reshape(this.getQuestionText());
			}else{
				this.displayQuestionText = this.getQuestionText();
			}
		}
		return displayQuestionText;
	}


}
