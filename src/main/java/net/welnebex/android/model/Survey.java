/*
 * Holds one survey parsed from server JSON: scalar fields, a list of Section objects and a
 * completion timestamp. fromJSONObj fills the fields and loadSurveySections builds the sections.
 * toJSONObj writes a subset of the fields back out, and getResponse walks sections and questions
 * to collect the given answers. Text direction is worked out lazily from the current user's
 * language and from Arabic letters in the title or subtitle. The result is cached in langChecked
 * and langRTL, and it drives the display strings and the choice of list item layout.
 */
package net.welnebex.android.model;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.arabic.ArabicUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Survey implements JSONenabled, Serializable{
	private static final long serialVersionUID = 1L;
	public static String TAG = "Survey";
	protected long surveyID;
	protected long invitationID;
	protected String title;
	protected String subtitle;	
	protected long pointValue;
	/**
	 * Holds the JSON text of the last object passed to fromJSONObj; toString returns it, so it is
	 * null before any parse.
	 */
	protected String originalString;
	protected String logoURL;
	protected String reportURL;
	protected String logic;
	private String surveyURL;
	/**
	 * Stays null until loadSurveySections runs; hasLogic, toJSONObj, getResponse and
	 * findSectionIndex iterate it directly, so sections must be loaded before they are called.
	 */
	List<Section> sections = null;
	protected boolean isHistory=false;
	private String completeTimestamp;
	private Date completedDate;
	
	protected String displayTitle=null; //since we not always display title as the title    
	protected String displaySubtitle=null;
	/**
	 * langRTL is meaningful only once langChecked is true; the title and subtitle setters clear
	 * langChecked so the next isLangRTL call recomputes it.
	 */
	private boolean langRTL;
	private boolean langChecked;
	private int languageId;
	
	public Survey(){
		this.logic = null;
		surveyURL="";

		completeTimestamp=null;
		completedDate=null;
		this.displayTitle = null;
		this.displaySubtitle = null;
		langRTL=false;
		langChecked=false;
		languageId = 10;		
		
	}
	 
	public long getSurveyID() {
		return surveyID;
	}
	public boolean isHistory() { 
		return isHistory;
	} 
	public String getLogoURL() {
		return logoURL;
	}	
	public String getReportURL() {
		return reportURL;
	}
	public String getLogic() {
		return logic;
	}
	public void setLogoURL(String nLogo) {
		this.logoURL = nLogo;
	}
	public void setReportURL(String nReport) {
		this.reportURL = nReport;
	}
	public void setLogic(String logic) {
		this.logic = logic;
	}
	public void setSurveyID(long surveyID) {
		this.surveyID = surveyID;
	}
	public void setHistory(boolean isHistory) {
		this.isHistory = isHistory;
	}

	public List<Section> getSections() {
		return sections;
	}
	public long getInvitationID() {
		return invitationID;
	}	

	public void setInvitationID(long inviteId) {
		this.invitationID = inviteId;
	}

	public String getTitle() {
		return title;
	}	
	public void setTitle(String title) {
		this.title = title;
		// Clearing both caches makes getDisplayTitle and isLangRTL recompute from the new title
		// instead of returning text derived from the old one.
		this.displayTitle = null; //reset
		this.langChecked = false;
	}

	public String getSubtitle() {
		return subtitle;
	}	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
		this.displaySubtitle=null;
		this.langChecked = false;
	}
	public long getPointValue() {
		return pointValue;
	}
	public void setPointValue(long pointValue) {
		this.pointValue = pointValue;
	}
	
	public void setOriginalString(String originalString) {
		this.originalString = originalString;
	}
	public String getOriginalString() {
		return originalString;
	}
	
	public void setSurveyURL(String surveyURL) {
		this.surveyURL = surveyURL;
	}
	public String getSurveyURL() {
		return surveyURL;
	}
	
	//true if the survey itself or any of its sections has logic
	public boolean hasLogic() {
		// Survey-level logic counts only when it is non-null and non-empty; otherwise the first
		// section with either kind of logic ends the scan.
		if ((this.logic != null) && (this.logic.length() >0)) {
			return true;
		} else {
			for (int i=0; i < sections.size(); i++) {
				if (sections.get(i).hasLogic() || sections.get(i).hasShowHideLogic()) {
					return true;
				}
			}
		}
		return false;
	}
	public String toJSON() {
		JSONObject survey = toJSONObj();
		return survey.toString();
	}
	
	public JSONObject toJSONObj() {
		JSONObject survey = new JSONObject();
		// On a JSONException the object is returned with only the keys put before the failure;
		// originalString, languageId, isHistory and completedDate are never written.
		try {
			survey.put("id", surveyID);
			survey.put("invitationID", invitationID);
			survey.put("logoURL", logoURL);
			survey.put("reportURL", reportURL);
			survey.put("logic", logic);
			survey.put("surveyURL", surveyURL);
			survey.put("title", title);
			survey.put("subtitle", subtitle);
			survey.put("qPointValue", pointValue);
			survey.put("completeTimestamp", completeTimestamp);			

			JSONArray sects = new JSONArray();
			for (int i=0; i < sections.size(); i++) {
				Section section = sections.get(i);
				sects.put(section.toJSONObj());
			}
			survey.put("sections", sects);
		} catch (JSONException e) {	
		}
		return survey;
	}	

	public String toString() {
		return this.originalString;
	}
	//collects the given answers of all questions, or null on a JSON error
	public JSONArray getResponse() {
		/*
		 * For Multi Select questions share question IDs for each AnswerID that was selected.
			For Single Select, share question ID and the answerID that was selected.
			For Typed in answers, send the question ID and entered value as "topcStarterVw"     
		 */
		WelneBex.UM.getCurrentUser();
		JSONArray jsonArray = new JSONArray(); 
		try {
			// Entries follow section order, then question order within a section.
			for (int si=0; si < this.getSections().size(); si++) {
				Section s = this.getSections().get(si);
				for (int qi=0; s.getQuestions() != null && qi < s.getQuestions().size(); qi++) {
					Question q = s.getQuestions().get(qi);					
					Response response = q.getResponse();
					JSONObject inner;
					// A free-form question adds one entry only when its typed text is non-empty;
					// the text goes under both "topcStarterVw" and "text", and answerID comes from
					// the question's first answer, so such a question needs at least one answer.
					if (s.getType().equalsIgnoreCase(Section.SECTION_TYPE_FREE_FORM)){
						if (!Utils.stringIsNullOrEmpty(response.getText())) {
							inner = new JSONObject();
							inner.put("questionID",q.getQuestionId());
							inner.put("topcStarterVw", response.getText());							
			                inner.put("text",response.getText());
							inner.put("answerID",q.getAnswers().get(0).getId());
							jsonArray.put(inner);
						}
					
					} else {						
						
						// A selection question adds one entry per selected id: question 5 with
						// answers 11 and 12 selected yields {answerID:11, questionID:5} and
						// {answerID:12, questionID:5}; a null id list adds nothing.
						if (response.getAnswerIds() != null)  {
							
							for (int ai=0; ai < response.getAnswerIds().size(); ai++) {
								inner = new JSONObject();
								inner.put("answerID",response.getAnswerIds().get(ai));
								inner.put("questionID",q.getQuestionId());
								jsonArray.put(inner);
							}
						} 					
					}					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return jsonArray;
	}
	public void fromJSON(String jsonString, String type) {
		JSONObject survey;
		try {
			survey = new JSONObject(jsonString);
			fromJSONObj(survey, type);
		} catch (JSONException e) {
			Log.e(TAG, "Eception parsing "+jsonString);
		}
	}
	/**
	 * Replaces any existing list. A malformed element throws to the caller, and in fromJSONObj
	 * that ends the rest of the parsing.
	 */
	public void loadSurveySections(JSONArray jsa) throws JSONException {
		int numSections = jsa.length();
		sections = new ArrayList<Section>();		
		for (int i=0; i < numSections; i++) {				
			JSONObject nextSurveySection = jsa.getJSONObject(i);
			Section sec = new Section();
			sec.fromJSONObj(nextSurveySection, null);					
			sections.add(sec);
		}

	}
	/**
	 * Only keys that are present overwrite fields, so absent keys keep their previous values. A
	 * JSONException, for example a non-numeric "id", is logged and stops parsing at that point:
	 * earlier fields stay set, while the completion date and history flag are not updated.
	 */
	public void fromJSONObj(JSONObject survey, String type) {
		try {
			this.originalString = survey.toString();
			if (survey.has("title"))
				this.setTitle(survey.getString("title"));
			if (survey.has("logoURL"))
				this.setLogoURL(survey.getString("logoURL"));			
			if (survey.has("reportURL"))
				this.setReportURL(survey.getString("reportURL"));
			if (survey.has("invitationID"))
				this.setInvitationID(survey.getLong("invitationID"));
			if (survey.has("qPointValue")) 
				this.setPointValue(survey.getLong("qPointValue"));
			if (survey.has("id")) 
				this.setSurveyID(survey.getLong("id"));
			if (survey.has("subtitle")) 
				this.setSubtitle(survey.getString("subtitle"));
			if (survey.has("logic")) 
				this.setLogic(survey.getString("logic"));	
			if (survey.has("surveyURL"))
				this.setSurveyURL(survey.getString("surveyURL"));
			
			if (survey.has("sections")) {
				this.loadSurveySections(survey.getJSONArray("sections"));
			}
			
			// optString gives "" for a missing key, so completeTimestamp becomes "" and the string
			// overload of setCompletedDate falls back to epoch.
			this.setCompleteTimestamp(survey.optString("completeTimestamp"));			
			this.setCompletedDate(survey.optString("completeTimestamp"));	
			

			// Any other type, including null, marks the survey as not history.
			if ("history".equals(type)) {
				this.setHistory(true);
			} else {
				this.setHistory(false);
			}			
		}  catch (JSONException jse) {			
			Log.e(TAG, "Eception parsing "+jse);			
		}		
	}	
	
	public static List<Survey> fromJSONArray(JSONArray jarray, String type) {
		return fromJSONArray(jarray, type, false);			
	}
	public static List<Survey> fromJSONArray(JSONArray jarray, String type, boolean removeDuplicate) {
		int numSurveys = jarray.length();		
		ArrayList<Survey> surveys = new ArrayList<Survey>();
			// An element that is not a JSON object is logged and skipped, so the list can be
			// shorter than the array; the logged count is the array length, not the list size.
			for (int i=0; i < numSurveys; i++) {
				try {
					JSONObject nextSurveyJO = jarray.getJSONObject(i);
					Survey nextSurvey = new Survey();
					nextSurvey.fromJSONObj(nextSurveyJO, type);
					surveys.add(nextSurvey);
				}  catch (JSONException e) {
					Log.e(TAG, e.toString());
				}
			}				
		Log.i(TAG, numSurveys+ " surveys loaded");				
		return surveys;			
	}
	
	
	public void setLanguageId(int languageId) {
		this.languageId = languageId;
	}
	public int getLanguageId() {		
		return languageId;
	}
	
	public boolean isLangRTL() {
		// The result is cached until the title or subtitle changes. It needs a current user whose
		// default language is set.
		if(!langChecked) {
			User u = WelneBex.UM.getCurrentUser();
			langRTL = false;
			//right-to-left only for an RTL user language and arabic text in title or subtitle
			if (UserLanguage.isRTL(u.getDefaultLanguage().getLanguageId()) && (ArabicUtilities.hasArabicLetters(getTitle()) || ArabicUtilities.hasArabicLetters(getSubtitle())) ) {
				this.langRTL = true;
			} 
			langChecked = true;
		}
		return this.langRTL;
	}
	
	//list item layout matching the text direction
	public int getListItemLayout() {
		boolean isRtlText = isLangRTL();
		return (isRtlText) ?R.layout.survey_list_item_rtl :R.layout.survey_list_item;		
	}
	//rtl layout uses different list item id
    public boolean needToChangeItemLayout(int curRootId) {    	
		final int listItemId;					
		boolean isRtlText = isLangRTL();
		// For example, a recycled row whose root id is list_item_root, shown for an RTL survey
		// that expects list_item_root_rtl, makes this return true.
		listItemId = (isRtlText) ?R.id.list_item_root_rtl :R.id.list_item_root;
		return (curRootId != listItemId);
    }
	
	public String getDisplayTitle() {
		// Null means not yet computed; a null title therefore leaves it null and it is recomputed
		// on every call.
		if (this.displayTitle == null) {
			if (this.isLangRTL()) {
				displayTitle = ArabicUtilities.reshape(this.getTitle());
			} else {
				displayTitle = this.getTitle();
			}
		}
		return displayTitle;
	}
	public String getDisplaySubtitle() {
		if (this.displaySubtitle == null) {

			if (this.isLangRTL()) {
				displaySubtitle = ArabicUtilities.reshape(this.getSubtitle());
			} else {
				displaySubtitle = this.getSubtitle();
			}
		}
		return displaySubtitle;
	}
	
	/**
	 * Returns the index of the first section whose id matches, or -1 when none does.
	 */
	public int findSectionIndex(long sectionId) {
		int sectionIndx = -1;
		for (int i=0; i < this.sections.size(); i++) {
			Section curSec = this.sections.get(i);
			if (curSec.getSectionID() == sectionId) {
				sectionIndx = i;
				break;
			}
		}
		return sectionIndx;
	}
	
	private static final String COMPLETED_DATE_FORMAT = "MM/dd/yyyy HH:mm";
	public void setCompleteTimestamp(String completeTimestamp){
		this.completeTimestamp = completeTimestamp;
	}
	public String getCompleteTimestamp(){
		return this.completeTimestamp;
	}
	public void setCompletedDate(Date completedDate){
		this.completedDate = completedDate;
	}
	/**
	 * Parses with pattern MM/dd/yyyy HH:mm in a fixed GMT-8 zone; text that does not match,
	 * including "", yields Date(0), the epoch, rather than null.
	 */
	public void setCompletedDate(String strDate) {
		SimpleDateFormat sf = new SimpleDateFormat(COMPLETED_DATE_FORMAT);
		sf.setTimeZone(TimeZone.getTimeZone("GMT-8"));
		try {
			this.completedDate = sf.parse(strDate);
		} catch (ParseException e) {
			this.completedDate = new Date(0);			
		}
	}
	public Date getCompletedDate(){
		return this.completedDate;
	}
	/**
	 * Returns "" when the timestamp is null or empty. Otherwise it formats completedDate with the
	 * same pattern but the device's default zone, so the text equals the stored timestamp only
	 * when that zone matches GMT-8.
	 */
	public String getFormatedCompletedDate() {
		String s = "";
		if (!Utils.stringIsNullOrEmpty(this.completeTimestamp)) {
			SimpleDateFormat sf = new SimpleDateFormat(COMPLETED_DATE_FORMAT);
			 s = sf.format(this.completedDate);
		}		
		return s;
	}
}
