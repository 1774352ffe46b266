package net.welnebex.android;

/**
 * Static final String constants are inlined into the classes that use them at compile time, so
 * changing one requires those classes to be recompiled.
 */
public class Constants {   
	/** Private constructor to emulate a static class. */
	private Constants() {
	}
	
	public static final String BADGE_API_URL_PREFIX = "http://api.achievements.example/";
	
	public static final String WELNEBEX_BASE_URL = "http://api.pollservice.example";
	public static final String WELNEBEX_URL_PREFIX = WELNEBEX_BASE_URL + "/a/api/";
	
	
	public static final String SURVEY_INTENT_PARAM_KEY = "survey";
	
	public static final String PROFILE_KEY = "profile";
	
	public static final String SURVEYS_KEY = "surveys";
	public static final String REWARDS_KEY = "rewards";
	public static final String PANELS_KEY = "panels";
	public static final String HISTORY_KEY = "history";
	public static final String GAME_LINKS_KEY = "gameLinks";
	
	/** The parameter indicating the panel member needs to update their profile */
	public static final String NEEDS_PROFILE_UPDATE_PARAM_NAME = "needsProfileUpdate";
	/** The member points value */
	public static final String QPOINT_VALUE_PARAM_NAME = "qPointValue";
	/** The license parameter name. */
	public static final String LICENSE_PARAM_NAME = "license";
	
	/**
	 * Posting another notification with the same id replaces the earlier one instead of adding a
	 * second.
	 */
	public static final int LOCATION_ALERT_NOTIFICATION_ID = 1;
	/**
	 * The preference key string is identical to the constant's name.
	 */
	public static final String ENABLE_LOCATION_ALERT_PREF_KEY = "ENABLE_LOCATION_ALERT_PREF_KEY";
	
	public static final String PANEL_INTENT_PARAM_KEY = "panel";
	
	/** Key for the default language. */
	public static final String DEFAULT_LANGUAGE = "defaultLanguage";

	/**
	 * The value equals the constant's name, like the other upper-case keys here.
	 */
	public static final String GLOBAL_PREFERENCES_SETTINGS = "GLOBAL_PREFERENCES_SETTINGS";
	public static final String PANEL_MEMBER_ID = "panelMemberID";
	
	public static final String REWARD_INTENT_PARAM_KEY = "reward";
	
	public static final String SUBMIT_JSON_DIR = "SUBMIT_JSON_DIR";
	public static final String GET_JSON_DIR = "GET_JSON_DIR";
	public static final String PROFILES_INTENT_PARAM_KEY = "profiles";
	
	/** The client app version name field. */
	public static final String CLIENT_APP_VERSION = "WelneBex-Client-Version";

	/** These define the constants which link to the fields in push notification message   
	 * body: alert, action-loc-key (as Title), body and su (as Survey ID).
	 */
	public static final String PUSHNOT_NOTIF_KEY = "alert";
	/**
	 * The survey id travels under "su", and the title under "action-loc-key".
	 */
	public static final String PUSHNOT_NOTIF_TITLE_KEY = "action-loc-key";
	public static final String PUSHNOT_NOTIF_BODY_KEY = "body";
	public static final String PUSHNOT_SURVEY_ID_KEY = "su";
	
	public static final String IDEASCALE_TOKEN_URL = "IdeaScaleTokenUrl";
}
