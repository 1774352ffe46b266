/*
 * Holds a set of feature flags, each a boolean field with a getter and setter, converted to and
 * from a flat JSON object whose keys match the field names. toJSON writes all seventeen flags, and
 * fromJSONObj overwrites every one of them. equals compares only a subset. The field initializers
 * apply only until fromJSON or fromJSONObj runs.
 */
package net.welnebex.android.model;

import java.io.Serializable;

import net.welnebex.android.controller.JSONenabled;

import org.json.JSONException;
import org.json.JSONObject;

public class WelneBexLicense implements JSONenabled, Serializable{

	/**
	 * These initial values hold only for a fresh instance. fromJSONObj replaces each one with the
	 * JSON value or with its own fallback, which can differ: Communities starts true, but a
	 * missing key sets it to false.
	 */
	private boolean HyperLocalSurveys = false;
	private boolean Communities = true;
	private boolean Discussions = false;
	private boolean Profiles = true;
	private boolean Surveys = true;
	private boolean Games = false;
	private boolean Rewards = true;
	private boolean IdeaScale = false;
	private boolean LiveHyperLocalSurveys = false;
	private boolean Book = false;
	private boolean DataShare = false;
	private boolean RSS = false;
	private boolean ApplicationMetering = false;
	private boolean BandwidthMetering = false;
	private boolean PromptForDefaultLanguage = true;
	private boolean Diary=false;
	private boolean QualStorm=false;
	
	/**
	 * If a put throws, the error is printed and the string of the keys added so far is returned.
	 */
	public String toJSON() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("HyperLocalSurveys", this.HyperLocalSurveys);
			jsonObj.put("Communities", this.Communities);			 
			jsonObj.put("Discussions", this.Discussions);
			jsonObj.put("Profiles", this.Profiles);
			jsonObj.put("Surveys", this.Surveys);
			jsonObj.put("Games", this.Games);
			jsonObj.put("Rewards", this.Rewards);
			jsonObj.put("IdeaScale", this.IdeaScale);
			jsonObj.put("LiveHyperLocalSurveys", this.LiveHyperLocalSurveys);
			jsonObj.put("Book", this.Book);
			jsonObj.put("DataShare", this.DataShare);
			jsonObj.put("RSS", this.RSS);
			jsonObj.put("ApplicationMetering", this.ApplicationMetering);			
			jsonObj.put("BandwidthMetering", this.BandwidthMetering);
			jsonObj.put("PromptForDefaultLanguage", this.PromptForDefaultLanguage);
			jsonObj.put("Diary", this.Diary);
			jsonObj.put("QualStorm", this.QualStorm);						
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}	
	
	/**
	 * Text that does not parse leaves every flag unchanged; type is passed along, but fromJSONObj
	 * does not read it.
	 */
	public void fromJSON(String jsonString, String type) {
		 JSONObject jsonObj;
		 try {
			jsonObj = new JSONObject(jsonString);
			fromJSONObj(jsonObj, type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}				
	

	/**
	 * optBoolean without a default gives false for a missing or non-boolean key. Only
	 * PromptForDefaultLanguage and QualStorm fall back to true, even though the QualStorm field
	 * starts false. Feeding toJSON output back in restores all flags, because every key is
	 * present.
	 */
	public void fromJSONObj(JSONObject jsonObj, String type) {
		this.setCommunities(jsonObj.optBoolean("Communities"));
		this.setDiscussions(jsonObj.optBoolean("Discussions"));
		this.setGames(jsonObj.optBoolean("Games"));
		this.setHyperLocalSurveys(jsonObj.optBoolean("HyperLocalSurveys"));
		this.setProfiles(jsonObj.optBoolean("Profiles"));
		this.setRewards(jsonObj.optBoolean("Rewards"));
		this.setSurveys(jsonObj.optBoolean("Surveys"));
		this.setIdeaScale(jsonObj.optBoolean("IdeaScale"));
		this.setBook(jsonObj.optBoolean("Book"));
		this.setLiveHyperLocalSurveys(jsonObj.optBoolean("LiveHyperLocalSurveys"));
		this.setDataShare(jsonObj.optBoolean("DataShare"));
		this.setRSS(jsonObj.optBoolean("RSS"));
		this.setApplicationMetering(jsonObj.optBoolean("ApplicationMetering"));
		this.setBandwidthMetering(jsonObj.optBoolean("BandwidthMetering"));
		this.setPromptForDefaultLanguage(jsonObj.optBoolean("PromptForDefaultLanguage", true));
		this.setDiary(jsonObj.optBoolean("Diary", false));
		this.setQualStorm(jsonObj.optBoolean("QualStorm", true));
	}	
	
	/**
	 * Compares fifteen flags; Diary and QualStorm take no part, so two licenses that differ only
	 * in those two are equal.
	 */
	public boolean equals(Object obj) {
		boolean response = false;		
		// The exact class match excludes null and any subclass instance, so both of those compare
		// unequal.
		if ((obj != null) && (obj.getClass() == this.getClass())) {
			try {
				WelneBexLicense lic = (WelneBexLicense)obj;
				response = ((this.isCommunities() == lic.isCommunities())
						 && (this.isDiscussions() == lic.isDiscussions())
						 && (this.isGames() == lic.isGames())
						 && (this.isHyperLocalSurveys() == lic.isHyperLocalSurveys())
						 && (this.isProfiles() == lic.isProfiles())
						 && (this.isRewards() == lic.isRewards())
						 && (this.isSurveys() == lic.isSurveys())
						 && (this.isIdeaScale() == lic.isIdeaScale())
						 && (this.isLiveHyperLocalSurveys() == lic.isLiveHyperLocalSurveys())
						 && (this.isDataShare() == lic.isDataShare())
						 && (this.isRSS() == lic.isRSS())
						 && (this.isBook() == lic.isBook())
						 && (this.isApplicationMetering() == lic.isApplicationMetering())
						 && (this.isBandwidthMetering() == lic.isBandwidthMetering())
						 && (this.isPromptForDefaultLanguage() == lic.isPromptForDefaultLanguage()));
					
			} catch (Exception e) {
				response = false;
			}
		}
		return response;
	} 
	
	public void setHyperLocalSurveys(boolean hyperLocalSurveys) {
		HyperLocalSurveys = hyperLocalSurveys;
	}

	public boolean isHyperLocalSurveys() {
		return HyperLocalSurveys;
	}

	public void setCommunities(boolean communities) {
		Communities = communities;
	}

	public boolean isCommunities() {
		return Communities;
	}

	public void setDiscussions(boolean discussions) {
		Discussions = discussions;
	}

	public boolean isDiscussions() {
		return Discussions;
	}

	public void setProfiles(boolean profiles) {
		Profiles = profiles;
	}

	public boolean isProfiles() {
		return Profiles;
	}

	public void setSurveys(boolean surveys) {
		Surveys = surveys;
	}

	public boolean isSurveys() {
		return Surveys;
	}

	public void setGames(boolean games) {
		Games = games;
	}

	public boolean isGames() {
		return Games;
	}

	public void setRewards(boolean rewards) {
		Rewards = rewards;
	}

	public boolean isRewards() {
		return Rewards;
	}

	public void setIdeaScale(boolean ideaScale) {
		IdeaScale = ideaScale;
	}

	public boolean isIdeaScale() {
		return IdeaScale;
	}

	public void setLiveHyperLocalSurveys(boolean liveHyperLocalSurveys) {
		LiveHyperLocalSurveys = liveHyperLocalSurveys;
	}

	public boolean isLiveHyperLocalSurveys() {
		return LiveHyperLocalSurveys;
	}

	public void setBook(boolean book) {
		Book = book;
	}

	public boolean isBook() {
		return Book;
	}

	public void setDataShare(boolean dataShare) {
		DataShare = dataShare;
	}

	public boolean isDataShare() {
		return DataShare;
	}

	public void setRSS(boolean rSS) {
		RSS = rSS;
	}

	public boolean isRSS() {
		return RSS;
	}

	public void setApplicationMetering(boolean applicationMetering) {
		ApplicationMetering = applicationMetering;
	}

	public boolean isApplicationMetering() {
		return ApplicationMetering;
	}

	public void setBandwidthMetering(boolean bandwidthMetering) {
		BandwidthMetering = bandwidthMetering;
	}

	public boolean isBandwidthMetering() {
		return BandwidthMetering;
	}

	/**
	 * Besides QualStorm, this is the only flag that fromJSONObj sets to true when its key is
	 * absent.
	 */
	public void setPromptForDefaultLanguage(boolean promptForDefaultLanguage) {
		PromptForDefaultLanguage = promptForDefaultLanguage;
	}

	public boolean isPromptForDefaultLanguage() {
		return PromptForDefaultLanguage;
	}

	/**
	 * Diary falls back to false when absent, the same as its field initializer.
	 */
	public void setDiary(boolean diary) {
		Diary = diary;
	}

	public boolean isDiary() {
		return Diary;
	}

	/**
	 * QualStorm and Diary are written and read by the JSON methods but are ignored by equals.
	 */
	public void setQualStorm(boolean qualStorm) {
		QualStorm = qualStorm;
	}

	public boolean isQualStorm() {
		return QualStorm;
	}	
}
