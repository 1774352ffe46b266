/*
 * Holds one section of questions: its type and subtype codes, answer limits, anchors, logic
 * strings and an ordered list of Question objects. It is filled from JSON by fromJSON/fromJSONObj
 * and written back by toJSON/toJSONObj. copyResponseFrom moves responses between sections by
 * question id, using a lazily built id index. The language checks decide whether the title is
 * reshaped for right-to-left display, and the result is cached in displayTitle until setTitle
 * clears it.
 */
package net.welnebex.android.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;
import net.welnebex.arabic.ArabicUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Section implements JSONenabled, Serializable{
    private static final long serialVersionUID = 1L;
    
    public static String TAG = "Section";
    public static final String SECTION_TYPE_UNISELECT = "U";
    public static final String SECTION_TYPE_MULTISELECT = "M";
    public static final String SECTION_TYPE_FREE_FORM = "T";
    public static final String SECTION_TYPE_GRID = "B";
    public static final String SECTION_TYPE_DESCRIPTION = "Q";
    public static final String SECTION_TYPE_CONTACT_INFO = "C";
    public static final String SECTION_TYPE_RANKED_ORDER = "R";
    public static final String SECTION_TYPE_CONSTANT_SUM = "S";
    public static final String SECTION_TYPE_ETHNOGRAPHY = "L";
    public static final String SECTION_SUBTYPE_ETHNOGRAPHY_PHOTO = "B";
    public static final String SECTION_TYPE_NPS = "N";
    public static final String SECTION_TYPE_CONJOINT_MAX_DIFF = "Y";
    public static final String SECTION_TYPE_TUBEPULSE = "P";
    public static final String SECTION_TYPE_DYNAMIC_LOOKUP = "O";
    public static final String SECTION_TYPE_DATETIME = "E";
    public static final String SECTION_TYPE_DESCRET_CHOICE = "W";
    
    public static final String SUBTYPE_UNISELECT_SMILEY = "G";
    public static final String SUBTYPE_UNISELECT_SMILEY_BOOL = "F";
    public static final String SUBTYPE_UNISELECT_IMAGE = "C";
    /**
     * Several subtype constants share the same code (three are "C"), so a subtype only has meaning
     * together with the section type.
     */
    public static final String SUBTYPE_MULTISELECT_IMAGE = "C";
    public static final String SUBTYPE_DRAGGABLE_RANK = "C";
    public static final String SUBTYPE_IMAGE_RATING = "E";
    public static final String SUBTYPE_UPLOAD_VIDEO = "C";
    public static final String SUBTYPE_UPLOAD_AUDIO = "D";
    public static final String SUBTYPE_SIGNATURE = "E";
    
    public static final String SUBTYPE_INPUT_NUMERIC = "D";
    public static final String SUBTYPE_INPUT_EMAIL = "E";
    public static final String SUBTYPE_INPUT_TIMER = "S";
    
    protected long sectionID;
    protected String title;
    /**
     * Filled lazily by getDisplayTitle and cleared by setTitle.
     */
    protected String displayTitle=null; // Title to display to user, with fix for Arabic if needed
    protected String type;
    protected String subtype;
    protected ArrayList<Question> questions;
    protected String logic = null;
    protected boolean required = false;
    private int minAnswers = 0;
    private boolean exactMinAnswers = false;
    /**
     * fromJSONObj resets this to 0 when the key is absent.
     */
    private int maxAnswers;
    private boolean random = false;
    private int numTasks = 1; // Number of iterations of the section
    private String preprocessor;
    private String rightAnchor;
    private String leftAnchor;
    private String showHideLogic;
    /**
     * Returned by getSectionToShow in place of this section whenever it is non-null.
     */
    private Section randomizedSection = null; // Set this if the questions were randomized
    /**
     * Index from question id to question, built on first use by copyResponseFrom. It is reset to
     * null whenever the question list is replaced, so it is rebuilt from the new list.
     */
    private HashMap<Long, Question> questionsMap = null;

    // to override the language settings
    private boolean langRTL = false;
    /**
     * Set true by isLangRTL and reset by setTitle.
     */
    private boolean langChecked = false;
    private boolean answerLangRTL = false;
    
    public String getTitle() {
        return title;
    }
    


    /**
     * Clearing displayTitle makes the next getDisplayTitle reshape the new title.
     */
    public void setTitle(String title) {
        this.title = title;
        displayTitle=null;
        langChecked = false;
    }
    

    /**
     * Compares the type case-insensitively against fourteen codes, so "u" and "U" both give true.
     * Tubepulse ("P") and any unknown code give false. A null type throws NullPointerException at
     * the first comparison.
     */
    public boolean isSupported() {
    	if (this.getType().equalsIgnoreCase(SECTION_TYPE_DESCRIPTION)) return true;
    	else if (this.getType().equalsIgnoreCase(SECTION_TYPE_UNISELECT)) return true;
    	else if (this.getType().equalsIgnoreCase(SECTION_TYPE_MULTISELECT)) return true;
    	else if (this.getType().equalsIgnoreCase(SECTION_TYPE_FREE_FORM)) return true;
    	else if (this.getType().equalsIgnoreCase(SECTION_TYPE_GRID)) return true;
    	else if (this.getType().equalsIgnoreCase(SECTION_TYPE_RANKED_ORDER)) return true;
    	else if (this.getType().equalsIgnoreCase(SECTION_TYPE_CONSTANT_SUM)) return true;
    	else if (this.getType().equalsIgnoreCase(SECTION_TYPE_ETHNOGRAPHY)) return true;
    	else if (this.getType().equalsIgnoreCase(SECTION_TYPE_NPS)) return true;
    	else if (this.getType().equalsIgnoreCase(SECTION_TYPE_DATETIME)) return true;
    	else if (this.getType().equalsIgnoreCase(SECTION_TYPE_CONJOINT_MAX_DIFF)) return true;
        else if (this.getType().equalsIgnoreCase(SECTION_TYPE_CONTACT_INFO)) return true;
        else if (this.getType().equalsIgnoreCase(SECTION_TYPE_DESCRET_CHOICE)) return true;
        else if (this.getType().equalsIgnoreCase(SECTION_TYPE_DYNAMIC_LOOKUP)) return true;
    	else return false;
    }
    
    /**
     * Requires a non-null question list. If two questions share an id, the later one overwrites
     * the earlier one in the map.
     */
    private void initResponses() {
    	questionsMap = new HashMap<Long, Question>();
    	
    	for (int i=0; i<questions.size(); i++) {
    		Question curQuestion = questions.get(i);
    		questionsMap.put(curQuestion.getQuestionId(), curQuestion);
    	}
    }
    
    /**
     * Matches questions by id. Source questions with no matching id here are skipped, and
     * questions here with no source match keep their responses. The index is built only once, so
     * questions added through getQuestions() after that are not matched.
     */
    public void copyResponseFrom(Section section) {
    	if (this.equals(section))
    		return;
    	
    	if (questionsMap==null)
    		initResponses();
    	
    	for (int i=0; i<section.getQuestions().size(); i++) {
    		Question sourceQuestion = section.getQuestions().get(i);
    		long questionId = sourceQuestion.getQuestionId();
    		Response response = sourceQuestion.getResponse();
    		if (questionsMap.containsKey(questionId)) {
    			Question curQuestion = questionsMap.get(questionId);
    			curQuestion.setResponse(response); // Assuming we can just copy the response, without doing deep copy
    		}
    	}
    }
    
    /**
     * A failing getJSONObject leaves the questions parsed so far in the list, with the map already
     * cleared.
     */
    public void loadQuestions(JSONArray jsa) throws JSONException {
		int numQs = jsa.length();
		this.questions = new ArrayList<Question>();
		questionsMap = null;
				
		for (int i=0; i<numQs; i++) {
			JSONObject nextQuestion = jsa.getJSONObject(i);
			Question quest = new Question();
			quest.fromJSONObj(nextQuestion, null);
			this.questions.add(quest);
		}    	
    }

    @Override
    public String toJSON() {
    	return(toJSONObj().toString());
    }
    
    /**
     * A null title is written as "". Through org.json, a put with a null value removes the key, so
     * null subtype, anchors or showHideLogic are left out. The logic and preprocessor fields are
     * not written.
     */
    public JSONObject toJSONObj() {
        JSONObject section = new JSONObject();

        try {
			section.put("sectionID", sectionID);
			section.put("type", type);
			section.put("subtype", subtype);
			section.put("title", title==null ? "" : title);
			section.put("required", required);
			section.put("rightAnchor", rightAnchor);
			section.put("random", random);
			section.put("leftAnchor", leftAnchor);
			section.put("minAnswers", minAnswers);
			section.put("maxAnswers", maxAnswers);
			section.put("exactMinAnswers", exactMinAnswers);
			section.put("numTasks", numTasks);
			section.put("showHideLogic", showHideLogic);
			JSONArray questionsJson = new JSONArray();

            // A null question list yields an empty "questions" array rather than an exception.
            for (int i = 0; this.questions != null && i < this.questions.size(); i++) {
                Question question = this.questions.get(i);
                questionsJson.put(question.toJsonObj());
            }

            section.put("questions", questionsJson);
            
        } catch (JSONException e) {
			// On a JSON error the partly filled object is still returned.
			e.printStackTrace();
		}

		return section;
    }

	@Override
    public void fromJSON(String jsonString, String jsonFileName) {
        try {
            JSONObject json = new JSONObject(jsonString);
            fromJSONObj(json, null);
        } catch (JSONException e) {
			// Invalid JSON only logs, leaving every field as it was.
			Log.e(TAG, "Exception parsing " + jsonString);
		}
	}
    
    @Override
    public void fromJSONObj(JSONObject jsonObj, String jsonFileName) {
        try {
			if (jsonObj.has("logic"))
				logic = jsonObj.getString("logic");

			if (jsonObj.has("sectionID"))
				sectionID = jsonObj.getLong("sectionID");

			if (jsonObj.has("subtype"))
				subtype = jsonObj.getString("subtype");
			if (jsonObj.has("type"))
				type = jsonObj.getString("type");
			if (jsonObj.has("title"))
				title = jsonObj.getString("title");
			if (jsonObj.has("questions")) {
				// Replacing the questions also discards the id index.
				loadQuestions(jsonObj.getJSONArray("questions"));
			}
			if (jsonObj.has("required")) {
	            required = jsonObj.getBoolean("required");
			}
           
            random = jsonObj.optBoolean("random");
            preprocessor = jsonObj.optString("preprocessor");
            leftAnchor = jsonObj.optString("leftAnchor");
            rightAnchor = jsonObj.optString("rightAnchor");
			minAnswers = jsonObj.optInt("minAnswers", 0); 
			maxAnswers = jsonObj.optInt("maxAnswers", 0);
			exactMinAnswers = jsonObj.optBoolean("exactMinAnswers", false);
			numTasks = jsonObj.optInt("numTasks", 1);
			setShowHideLogic(jsonObj.optString("showHideLogic", ""));
			
		} catch (JSONException jse) {
			Log.e(TAG, "Exception parsing " + jse.toString());
		}
	}

    public boolean isRequired() {
    	return required;
    }
    
    public void setRequired(boolean b) {
    	required = b;
    }
    
    public String getLogic() {
        return logic;
    }

    public long getSectionID() {
        return sectionID;
    }

	public void setSectionID(long sectionID) {
		this.sectionID = sectionID;
	}
    

    public String getSubtype() {
        return subtype;
    }
    
    public void setSubtype(String subtype) {
    	this.subtype = subtype;
    }
    
    public String getType() {
        return type;
    }

    public void setType(String type) {
    	this.type = type;
    }

    public ArrayList<Question> getQuestions() {
        return this.questions;
    }
    
    public void setQuestions(ArrayList<Question> questions) {
    	this.questions = questions;
    	questionsMap = null;
    }

    public boolean hasLogic() {
    	// An empty string counts the same as no logic.
    	return (logic != null && logic.length() > 0);
    }
    
    public boolean hasShowHideLogic(){
    	return (!Utils.stringIsNullOrEmpty(showHideLogic));
    }
	public void setRandom(boolean b) {
		random = b;
	}
	
	public boolean isRandom() {
		return random;
	}

	public void setPreprocessor(String p) {
		preprocessor = p;
	}

	public String getPreprocessor() {
		return preprocessor;
	}
	
	public void setRandomizedSection(Section randomizedSection) {
		this.randomizedSection = randomizedSection;
	}
	
	public Section getRandomizedSection() {
		return randomizedSection;
	}
	
	/**
	 * Gives the randomized copy when one was set, otherwise this section.
	 */
	public Section getSectionToShow() {
		if (randomizedSection != null) {
			return randomizedSection;
		} else {
			return this;
		}
	}
	
	public void setRightAnchor(String anchor) {
		rightAnchor = anchor;
	}

	public String getRightAnchor() {
		return rightAnchor;
	}
	
	public void setLeftAnchor(String anchor) {
		leftAnchor = anchor;
	}

	public String getLeftAnchor() {
		return leftAnchor;
	}

	public void setLangRTL(boolean langRTL) {
		this.langRTL = langRTL;
	}

	/**
	 * This is recomputed on every call, replacing any value from setLangRTL. It needs a current
	 * user.
	 */
	public boolean isLangRTL() {
		// For the photo subtype only the questions decide, whatever the user's language is.
		// Otherwise, if the user's default language is RTL, either Arabic letters in the title or
		// any RTL question is enough. For example, an RTL user with a Latin-only title and no RTL
		// questions gets false.
		langChecked = true;
		User user = WelneBex.UM.getCurrentUser();
		langRTL = false;
		if (SECTION_SUBTYPE_ETHNOGRAPHY_PHOTO.equals(getSubtype()))
			langRTL = isQuestionLangRtl();
		else if (UserLanguage.isRTL(user.getDefaultLanguage().getLanguageId()) && (ArabicUtilities.hasArabicLetters(getTitle()) || isQuestionLangRtl())) {
			langRTL=true;
		}
		
		return langRTL;
	}
	
	/**
	 * Computed once and cached. A later change of user language is not reflected until setTitle
	 * clears the cache.
	 */
	public String getDisplayTitle() {
		if (displayTitle==null) {
			if (isLangRTL())
				displayTitle = ArabicUtilities.reshape(getTitle());
			else
				displayTitle = getTitle();
		}
		
		return displayTitle;
	}

	public String getDisplayQuestionText() {
		return getDisplayQuestionText(0);
	}
	
	public String getDisplayQuestionText(int index) {
		// An index at or beyond the size gives "". The index must be non-negative, because -1
		// passes the size check and then get throws.
		return (getQuestions()!=null && getQuestions().size() > index) ? getQuestions().get(index).getDisplayQuestionText() : "";
	}
	
	public void setAnswerLangRTL(boolean answerLangRTL) {
		this.answerLangRTL = answerLangRTL;
	}

	public boolean isAnswerLangRTL() {
		return isAnswerLangRTL(0);
	}

	/**
	 * The result comes only from the answers of the question at that index, so a value set through
	 * setAnswerLangRTL has no effect here. It is true if any answer is RTL, and false for an index
	 * out of range or a null list.
	 */
	public boolean isAnswerLangRTL(int questionIndex) {
		if (getQuestions() != null && getQuestions().size() > questionIndex) {
			for (Answer answer : getQuestions().get(questionIndex).getAnswers()) {
				if (answer.isLangRTL())
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Stops at the first RTL question. A null question list gives false.
	 */
	public boolean isQuestionLangRtl() {
		boolean questionIsRtl = false;
		if (getQuestions() == null)
			return false;
		for (Question q:getQuestions()) {
			if (q.isLangRTL()) {
				questionIsRtl = true;
				break;
			}
		}
		return questionIsRtl;
	}
	
	public void setMinAnswers(int minAnswers) {
		this.minAnswers = minAnswers;
	}

	public int getMinAnswers() {
		return this.minAnswers;
	}
	
	public void setMaxAnswers(int maxAnswers) {
		this.maxAnswers = maxAnswers;
	}

	public int getMaxAnswers() {
		return this.maxAnswers;
	}
	
	public void setExactMinAnswers(boolean exactMinAnswers) {
		this.exactMinAnswers = exactMinAnswers;
	}

	public boolean isExactMinAnswers() {
		return exactMinAnswers;
	}
    /**
     * Defaults to 1 both here and in fromJSONObj.
     */
    public void setNumTasks(int numTasks) {
    	this.numTasks = numTasks;
    }

    public int getNumTasks() {
    	return this.numTasks;
    }

	/**
	 * hasShowHideLogic treats both null and "" as no logic. fromJSONObj stores "" when the key is
	 * missing.
	 */
	public void setShowHideLogic(String showHideLogic) {
		this.showHideLogic = showHideLogic;
	}

	public String getShowHideLogic() {
		return showHideLogic;
	}
}
