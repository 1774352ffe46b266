package net.welnebex.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.WelneBex;
import net.welnebex.android.controller.JSONenabled;
import net.welnebex.android.service.UserRecordUpdates;
import net.welnebex.android.ui.embee_pay.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data class for encapsulating user data associated with the WelneBex
 * application.
 */
public class User implements JSONenabled, Serializable, IPropertyChangeNotifier {
	/**
	 * Property name associated with QPoint updating.
	 */
	public static final String QPOINT_VALUE_PROPERTY = "QPointValue";
	
	/**
	 * Property name used when indicating the profile of this user needs updating.
	 */
	public static final String NEEDS_PROFILE_UPDATE_PROPERTY = "NeedsProfileUpdate";
	
	/**
	 * TAG for logging.
	 */
	public static final String TAG = "WelneBex.User";
	
	/**
	 * Field for serialization.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Device location GPS coordinate property
	 */
	public static final String LOCATION_LATITUDE = "latitude";
	
	/**
	 * Device location GPS coordinate property
	 */
	public static final String LOCATION_LONGITUDE = "longitude";
	
	/**
	 * Property name used for caching the IdeaScale token URL
	 */
	public static final String IDEASCALE_TOKEN_URL = "user-IDEASCALE_TOKEN_URL";
	
	/**
	 * Property name used for caching the license
	 */
	public static final String LICENSE_KEY = "user-license";
	
	/**
	 * The preferences name
	 */
	private static final String USER_PREFERENCES_NAME = "WELNEBEX_USER";
	
	/**
	 * Property name used for caching user first name
	 */
	private static final String FIRST_NAME_KEY = "FIRST_NAME";
	
	/**
	 * Property name used for caching user last name
	 */
	private static final String LAST_NAME_KEY = "LAST_NAME";
	
	/**
	 * Property name used for caching user email address
	 */
	private static final String EMAIL_ADDRESS_KEY = "EMAIL_ADDRESS";
	
	/**
	 * Property names used for caching user preferences
	 */
	private static final String USER_DEFAULT_LANGUAGE = "userdata_USER_DEFAULT_LANGUAGE";
	private static final String PROMPTED_FOR_LANGUAGE = "userdata_PROMPTED_FOR_LANGUAGE";
	private static final String ALLOW_APP_METERING = "userdata_ALLOW_APP_METERING";
	private static final String ALLOW_NET_METERING = "userdata_ALLOW_NET_METERING";
	
	/**
	 * Property name used when passive update frequency
	 */
	private static final String PASSIVE_UPDATE_FREQUENCY = "PassiveUpdateFrequency";
	
	/**
	 * Encapsulation of latest available point to location. Not serialized.
	 */
	private transient Location location = null;
	
	/**
	 * The first name associated with the User.
	 */
	private String firstName = null;
	
	/**
	 * The last name associated with the User.
	 */
	private String lastName = null;
	
	/**
	 * The email associated with the User.
	 */
	private String email = null;
	
	/**
	 * The password associated with the User.
	 */
	private String password = null;
	
	/**
	 * The user associated with the panel user.
	 */
	private String user;
	
	private String IdeaScaleTokenUrl;
	
	/**
	 * The id associated with the User in the server's datastore.
	 */
	private long panelMemberID = -1;
	
	/**
	 * Flag that indicates of the user's contact profile needs to be updated.
	 */
	private Boolean needsProfileUpdate = null;
	
	/**
	 * The current QPoint available to the User.
	 */
	private int currentQPoint = 0;
	
	/**
	 * Passive update frequency
	 */
	private int PassiveUpdateFrequency;
	
	/**
	 * User preference to allow metered data usage on network connections.
	 */
	private boolean allowNetMetering = false;
	
	/**
	 * User preference to allow application usage metering.
	 */
	private boolean allowAppMetering = false;
	
	/**
	 * Property change subscribers. Not serialized.
	 */
	private transient List<WeakReference<INotifyPropertyChangedCallback>> subscribers = new ArrayList<WeakReference<INotifyPropertyChangedCallback>>();
	
	/**
	 * The license associated with the User.
	 */
	private WelneBexLicense license = null;
	
	private UserLanguage defaultLanguage = null;
	private boolean promptedForLanguage = false;
	
	private transient List<UserUpdatedListner> licenseChangedListners = new ArrayList<UserUpdatedListner>();
	
	public User() {
		super();
	}

	/**
	 * A deserialized user has no location and starts with no listeners.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		subscribers = new ArrayList<WeakReference<INotifyPropertyChangedCallback>>();
		licenseChangedListners = new ArrayList<UserUpdatedListner>();
	}

	/* (non-Javadoc)
	 * @see net.welnebex.android.model.IPropertyChangeNotifier#addNotifyPropertyListener(net.welnebex.android.model.INotifyPropertyChangedCallback)
	 */
	public void addNotifyPropertyListener (INotifyPropertyChangedCallback sub) {
		// Subscribers are held weakly, so this list never keeps a listener alive. Adding the same
		// callback twice creates two entries, and it is then notified twice.
		this.subscribers.add(new WeakReference<INotifyPropertyChangedCallback>(sub));
	}//end addNotifyPropertyListener()
	
	/* (non-Javadoc)
	 * @see net.welnebex.android.model.IPropertyChangeNotifier#removeNotifyPropertyListener(net.welnebex.android.model.INotifyPropertyChangedCallback)
	 */
	public void removeNotifyPropertyListener (INotifyPropertyChangedCallback sub) {
		// Removes only the first entry whose referent equals sub. sub must not be null, because
		// equals is called on it. Entries whose referents have been collected stay in the list.
		int idx = -1;
		WeakReference<INotifyPropertyChangedCallback> ref = null;
		for (int i = 0; i < this.subscribers.size(); i++) {
			ref = this.subscribers.get(i);
			if (sub.equals(ref.get())) {
				idx = i;
				break;
			}
		}
		
		if (idx != -1) {
			this.subscribers.remove(idx);
		}
		
	}//end removeNotifyPropertyListener()
	


	

	/**
	 * Gets the current location for the user.
	 * @return User location. Null if never set.
	 */
	public Location getLocation() {
		// Only the location is read and written under this object's monitor; the other fields are
		// not guarded.
		synchronized (this) {
			return location;
		}
	}

	/**
	 * Sets the current location for the user.
	 * @param location
	 */
	public void setLocation(Location location) {
		synchronized (this) {
			this.location = location;
		}
	}

	/**
	 * Gets the total number of points earned by this user.
	 * @return Zero if never set.
	 */
	public int getCurrentQPoint() {
		return currentQPoint;
	}

	/**
	 * Sets the total number of points earned by this user.
	 * @param currentQPoint
	 */
	public void setCurrentQPoint(int currentQPoint) {
		// A value of zero always notifies, even when the stored value is already zero. Any other
		// value notifies only when it differs, so 5 then 5 fires once.
		boolean hasChanged = false;
		
		if (currentQPoint == 0) {
			hasChanged = true;
		} else if (currentQPoint != this.currentQPoint) {
			hasChanged = true;
		}//end if
		
		this.currentQPoint = currentQPoint;
		
		if (hasChanged) {
			notifyPropertyChanged(QPOINT_VALUE_PROPERTY, currentQPoint);
		}//end if
	}

	/**
	 * Gets the flag that indicates if the user information is deemed as needing updating 
	 * by the server services.
	 * @return False if note otherwise explicity set.
	 */
	public boolean getNeedsProfileUpdate() {
		// Null means the flag has never been set and reads as false.
		return (needsProfileUpdate == null) ? false : needsProfileUpdate.booleanValue();
	}

	/**
	 * Sets the flag that indicates if the user information is deemed as needing updating 
	 * by the server services.
	 * @param needsProfileUpdate the needsProfileUpdate to set
	 */
	public void setNeedsProfileUpdate(boolean needsProfileUpdate) {
		boolean hasChanged = false;
		
		// The first call always notifies, even when the value is false, because the stored flag
		// starts out null.
		if (this.needsProfileUpdate == null) {
			hasChanged = true;
		} else if (needsProfileUpdate != this.needsProfileUpdate.booleanValue()) {
			hasChanged = true;
		}//end if
		
		this.needsProfileUpdate = needsProfileUpdate;
		
		if (hasChanged) {
			notifyPropertyChanged(NEEDS_PROFILE_UPDATE_PROPERTY, needsProfileUpdate);
		}//end if
	}


	/**
	 * Gets the id associated with the User in the server's datastore.
	 * @return Returns -1 if not set.
	 */
	public long getPanelMemberID() {
		return panelMemberID;
	}


	/**
	 * Sets the id associated with the User in the server's datastore.
	 * @param panelMemberID
	 */
	public void setPanelMemberID(long panelMemberID) {
		this.panelMemberID = panelMemberID;
	}


	/**
	 * Gets the user associated with the User.
	 * @return the user
	 */
	public String getUser() {
		return this.user;
	}


	/**
	 * Sets the user associated with the User.
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}


	/**
	 * Gets the first name associated with the User.
	 * @return the firstName
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * Sets the first name associated with the User.
	 * @param firstName the firstName to set
	 */
	public void setFirstName(String firstName) {
		// Null and unchanged values are ignored, so this setter can never clear a name back to
		// null.
		if ( (firstName != null) &&  (!firstName.equals(this.firstName)) ) {
			this.firstName = firstName;
		}//end if
	}

	/**
	 * Gets the last name associated with the User.
	 * @return the lastName
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * Sets the last name associated with the User.
	 * @param lastName the lastName to set
	 */
	public void setLastName(String lastName) {
		// Null is ignored, as with the first name.
		if ( (lastName != null) && (!lastName.equals(this.lastName)) ) {
			this.lastName = lastName;
		}//end if
	}

	/**
	 * Gets the email associated with the User.
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * Sets the email associated with the User.
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		// Null is ignored, so an email address cannot be cleared through this setter.
		if ( (email != null) && (!email.equals(this.email)) ){
			this.email = email;
		}//end if
	}

	/**
	 * Gets the secret value associated with the User.
	 * @return Returns 'null' if not set. This value is never saved to disk.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the secret value associated with the User. This value is never saved
	 * to disk.
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}


	/**
	 * Gets the display string for the total points.
	 */
	public String getRewardsTotalDisplayString () {
		// Needs WelneBex.getContext() to return a live context. The point total fills the
		// localized format string.
		return String.format(WelneBex.getContext().getString(R.string.total_points_display_format), currentQPoint);
	}//end getRewardsTotalDisplayString()

	public void setLicense(WelneBexLicense l) {
		// l must not be null, because equals is called on it. Listeners fire synchronously, in the
		// order added, and only when the new license is not equal to the current one.
		if (!l.equals(this.license)) {
			this.license = l;
			for(UserUpdatedListner list : this.licenseChangedListners) {
				list.licenseChanged(l);
			}
		}
	}
	
	public WelneBexLicense getLicense() {
		return license;
	}
	
	/**
	 * Gets a JSON string representation of this class. This object is not editable and thus
	 * will not share the same encapsulation provided in other methods.
	 * @see JSONenabled.
	 */
	public String toJSON () {
		// Includes the password. With org.json, putting a null value removes the key, so unset
		// fields are left out. Unlike toJSONObj, this omits termsOfService.
		JSONObject userObj = new JSONObject();
		
		try {
			userObj.put("firstname", this.getFirstName());
			userObj.put("lastname", this.getLastName());
			userObj.put("password", this.getPassword());
			userObj.put("user", this.getUser());
			userObj.put("source", "android");
			userObj.put("emailAddress", this.getEmail());
		} catch (JSONException jse) {
			Log.e(TAG, "Error encoding JSON: " + jse.toString());
		}//end try/catch
		
		return userObj.toString();
	}//end toJSON()
	
	/**
	 * Gets a JSON object representation of this class. This object is not editable and thus
	 * will not share the same encapsulation provided in other methods.
	 */
	public JSONObject toJSONObj () {
		JSONObject userObj = new JSONObject();
		
		try {
			userObj.put("firstname", this.getFirstName());
			userObj.put("lastname", this.getLastName());
			userObj.put("password", this.getPassword());
			userObj.put("user", this.getUser());
			userObj.put("source", "android");
			userObj.put("emailAddress", this.getEmail());
			// termsOfService is sent as 1 when app metering is allowed and as 0 otherwise.
			userObj.put("termsOfService", (isAllowAppMetering() ? 1 : 0));
		} catch (JSONException jse) {
			Log.e(TAG, "Error encoding JSON: " + jse.toString());
		}//end try/catch
		
		return userObj;
	}//end toJSONObj()

	/**
	 * dataType is ignored. If the string does not parse, the error is logged and the object is
	 * left unchanged.
	 */
	public void fromJSON(String strData, String dataType) {
		try {
			JSONObject userObj = new JSONObject(strData);
			this.fromJSONObj(userObj, null);
		} catch (JSONException jse) {
			Log.e(TAG, "Error decoding JSON: " + jse.toString());
		}//end try/catch
	}

	/**
	 * Only the keys that are present overwrite fields. A type error partway through logs and skips
	 * the remaining keys, while earlier fields stay applied.
	 */
	public void fromJSONObj(JSONObject jsonObj, String type) {
		try {
			if (jsonObj.has("firstname")) {
				this.setFirstName(jsonObj.getString("firstname"));
			}//end if
			
			if (jsonObj.has("lastname")) {
				this.setLastName(jsonObj.getString("lastname"));
			}//end if
			
			if (jsonObj.has("emailAddress")) {
				this.setEmail(jsonObj.getString("emailAddress"));
			}//end if
			
			if (jsonObj.has("id")) {
				this.setPanelMemberID(jsonObj.getLong("id"));
			}//end if
			
			if (jsonObj.has("qPointValue")) {
				this.setCurrentQPoint(jsonObj.getInt("qPointValue"));
			}//end if
			
			if (jsonObj.has("needsProfileUpdate")) {
				this.setNeedsProfileUpdate(jsonObj.getBoolean("needsProfileUpdate"));
			}//end if
			
			// optString yields an empty string when the key is absent, so the stored URL is always
			// replaced.
			this.setIdeaScaleTokenUrl(jsonObj.optString("IdeaScaleTokenUrl"));
			// optInt yields 0 when the key is absent, and getPassiveUpdateFrequency then reports
			// 120.
			this.setPassiveUpdateFrequency(jsonObj.optInt(PASSIVE_UPDATE_FREQUENCY));
		} catch (JSONException jse) {
			Log.e(TAG, "Error decoding JSON: " + jse.toString());
		}//end try/catch
	}
	
	/**
	 * Returns null unless the id, email and both names are all stored and the id is not -1. The
	 * password and point total are not restored.
	 */
	public static User loadFromContext (Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		User user = null;
		
		if (pref.contains("panelMemberID")
				&& pref.contains(EMAIL_ADDRESS_KEY)
				&& pref.contains(FIRST_NAME_KEY)
				&& pref.contains(LAST_NAME_KEY) ) {
			user = new User();
			user.setPanelMemberID(pref.getLong("panelMemberID", -1));
			user.setEmail(pref.getString(EMAIL_ADDRESS_KEY, null));
			user.setFirstName(pref.getString(FIRST_NAME_KEY, null));
			user.setLastName(pref.getString(LAST_NAME_KEY, null));

			user.setAllowAppMetering(pref.getBoolean(ALLOW_APP_METERING, false));
			user.setAllowNetMetering(pref.getBoolean(ALLOW_NET_METERING, false));
			user.setPromptedForLanguage(pref.getBoolean(PROMPTED_FOR_LANGUAGE, false));
			user.setIdeaScaleTokenUrl(pref.getString(IDEASCALE_TOKEN_URL, ""));
			WelneBexLicense l = new WelneBexLicense();
			try {
				// A missing or unreadable license falls back to an empty license instead of
				// failing the load.
				l.fromJSON(pref.getString(LICENSE_KEY, null), "");
			} catch (Exception ex) {
				l = new WelneBexLicense();
			}
			user.setLicense(l);
			
			String strLang = pref.getString(USER_DEFAULT_LANGUAGE, "");
			if (!"".equals(strLang)) {
				UserLanguage lang = new UserLanguage();
				lang.fromJSON(strLang, "");
				user.setDefaultLanguage(lang);
			}//end if
			
			// Short check about if the key had data or not.
			if (user.getPanelMemberID() == -1) {
				user = null;
			}//end if
		}//end if
		
		return user;
	}//end loadFromContext()
	
	/**
	 * user must not be null. The license and language keys are written only when those fields are
	 * set, so older stored values survive otherwise. The password is never written.
	 */
	public static void saveForContext (User user, Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putLong("panelMemberID", user.getPanelMemberID());
		editor.putString(EMAIL_ADDRESS_KEY, user.getEmail());
		editor.putString(FIRST_NAME_KEY, user.getFirstName());
		editor.putString(LAST_NAME_KEY, user.getLastName());
		
		editor.putBoolean(ALLOW_APP_METERING, user.isAllowAppMetering());
		editor.putBoolean(ALLOW_NET_METERING, user.isAllowNetMetering());
		editor.putBoolean(PROMPTED_FOR_LANGUAGE, user.isPromptedForLanguage());
		editor.putString(IDEASCALE_TOKEN_URL, user.getIdeaScaleTokenUrl());
		if (user.license != null) {
			editor.putString(LICENSE_KEY, user.license.toJSON());
		}//end if
		
		if (user.defaultLanguage != null) {
			editor.putString(USER_DEFAULT_LANGUAGE, user.defaultLanguage.toJSON());
		}//end if
		
		// commit writes synchronously before returning.
		editor.commit();
	}//end saveForContext()
	
	public static void clearSavedUserData(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		// Removes every key in this preferences file, including the license and the language.
		editor.clear();
		editor.commit();		
	}//end clearSavedUserData()

	public static void parseUserUpdates(JSONObject jsonObj, UserRecordUpdates r){
		try {
			if (jsonObj.has("qPointValue")) {
				r.setCurrentQPointValue(jsonObj.getInt("qPointValue"));
			}//end if
			
			if (jsonObj.has("needsProfileUpdate")) {
				r.setNeedsProfileUpdate(jsonObj.getBoolean("needsProfileUpdate"));
			}//end if
			
			// A temporary User is used only to parse the names and email; its change notifications
			// reach no subscribers.
			User newUser = new User();
			newUser.fromJSONObj(jsonObj, "");
			// An absent key leaves the field null, and null is still forwarded. Only an empty
			// string is skipped.
			if (!"".equals(newUser.firstName)) {
				r.setFname(newUser.firstName);
			}//end if
			
			if (!"".equals(newUser.lastName)) {
				r.setLname(newUser.lastName);
			}//end if
			
			if (!"".equals(newUser.email)) {
				r.setEmail(newUser.email);
			}//end if
			
			// r always receives a license, which is empty when the response has none.
			WelneBexLicense l = new WelneBexLicense();
			if (jsonObj.has("license")) {
				Log.d("License", jsonObj.getJSONObject("license").toString());
				l.fromJSONObj(jsonObj.getJSONObject("license"), "");
			}//end if
			r.setLicense(l);
			
			// -1 when the response carries no defaultLanguage.
			r.setDefaultLangId(jsonObj.optInt("defaultLanguage",-1));
			if (!"".equals(jsonObj.optString("IdeaScaleTokenUrl"))) {
				r.setIdeaScaleTokenUrl(jsonObj.optString("IdeaScaleTokenUrl"));
			}//end if
			
			if (jsonObj.has("PassiveUpdateFrequency")) {
				r.setPassiveUpdateFrequency(jsonObj.getInt("PassiveUpdateFrequency"));
			}//end if
			
		} catch (JSONException jse) {
			Log.e(TAG, "Error decoding JSON: " + jse.toString());
		}//end try/catch
	}
	
	/**
	 * Notifies property change subscribers of a property change.
	 * @param prop The named property being updated.
	 * @param val The value of the property.
	 */
	private void notifyPropertyChanged (String prop, Object val) {
		// Runs synchronously on the caller's thread, in subscription order. Collected references
		// are skipped.
		WeakReference<INotifyPropertyChangedCallback> sub = null;
		INotifyPropertyChangedCallback callback = null;
		
		Log.i(TAG, "User property changed registered count: " + subscribers.size());
		
		for (int i = 0; i < this.subscribers.size(); i++) {
			sub = this.subscribers.get(i);
			callback = sub.get();
			if (callback != null) {
				callback.propertyChanged(prop, val);
			}//end if
		}//end for
	}//end notifyPropertyChanged()
	
	/**
	 * Unlike property subscribers, these listeners are held strongly. Duplicates are rejected
	 * using equals.
	 */
	public void addLicenseChangedListner(UserUpdatedListner l) {
		if (!licenseChangedListners.contains(l)) {
			licenseChangedListners.add(l);
		}
	}

	public void removeLicenseChangedListner(UserUpdatedListner l) {
		licenseChangedListners.remove(l);
	}
	
	
	
	public void setIdeaScaleTokenUrl(String ideaScaleTokenUrl) {
		this.IdeaScaleTokenUrl = ideaScaleTokenUrl;
	}
	
	public String getIdeaScaleTokenUrl() {
		return IdeaScaleTokenUrl;
	}
	
	
	
	public void setDefaultLanguage(UserLanguage defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}
	
	public UserLanguage getDefaultLanguage() {
		// Lazily stores a placeholder with id -1 and an empty name. After this, the field is
		// non-null, so saveForContext persists the placeholder.
		if (this.defaultLanguage == null) {
			this.defaultLanguage = new UserLanguage(-1,"");
		}
		return this.defaultLanguage;
	}
	

	public void setAllowNetMetering(boolean allowNetMetering) {
		this.allowNetMetering = allowNetMetering;
	}
	

	public boolean isAllowNetMetering() {
		return allowNetMetering;
	}
	

	public void setAllowAppMetering(boolean allowAppMetering) {
		this.allowAppMetering = allowAppMetering;
	}
	

	public boolean isAllowAppMetering() {
		return allowAppMetering;
	}
	


	public void setPromptedForLanguage(boolean promptedForLanguage) {
		this.promptedForLanguage = promptedForLanguage;
	}
	

	public boolean isPromptedForLanguage() {
		return promptedForLanguage;
	}



	public void setPassiveUpdateFrequency(int passiveUpdateFrequency) {
		PassiveUpdateFrequency = passiveUpdateFrequency;
	}



	public int getPassiveUpdateFrequency() {
		// A non-positive value is replaced by 120 and kept; for example, 0 becomes 120.
		if (this.PassiveUpdateFrequency <= 0) {
			this.PassiveUpdateFrequency = 120;
		}
		return this.PassiveUpdateFrequency;
	}
	
	
}//end User
