/*
 * A response parser calls the setters for the values it found, then updateUser copies them onto
 * the User. Boxed fields left null, a language id of -1 and the default license count as absent
 * and are skipped. First name, last name and email are always copied, so one that was never set
 * overwrites the user's value with null.
 */
package net.welnebex.android.service;

import net.welnebex.android.model.User;
import net.welnebex.android.model.UserLanguage;
import net.welnebex.android.model.WelneBexLicense;

/**
 * Changes to the member's record that a server response carried; updateUser applies only those.
 */
public class UserRecordUpdates
{
	/**
	 * Boxed so that null can mean "not sent", distinct from 0 or false.
	 */
	private Integer currentQPointValue;
	private Boolean needsProfileUpdate;
	private String fname;
	private String lname;
	private String email;
	private WelneBexLicense license;
	/**
	 * -1 marks no language; an id that getLangFrom maps to null is skipped as well.
	 */
	private int defaultLangId = -1;
	private String ideaScaleTokenUrl;
	private Integer passiveUpdateFrequency;

	public void setCurrentQPointValue(int value)
	{
		currentQPointValue = value;
	}

	public void setNeedsProfileUpdate(boolean value)
	{
		needsProfileUpdate = value;
	}

	public void setFname(String value)
	{
		fname = value;
	}

	public void setLname(String value)
	{
		lname = value;
	}

	public void setEmail(String value)
	{
		email = value;
	}

	/**
	 * A response without a license hands on the default one, which is therefore not applied.
	 */
	public void setLicense(WelneBexLicense value)
	{
		license = value;
	}

	public void setDefaultLangId(int value)
	{
		defaultLangId = value;
	}

	public void setIdeaScaleTokenUrl(String value)
	{
		ideaScaleTokenUrl = value;
	}

	public void setPassiveUpdateFrequency(int value)
	{
		passiveUpdateFrequency = value;
	}

	public void updateUser(User u)
	{
		if (currentQPointValue != null)
			u.setCurrentQPoint(currentQPointValue);
		if (needsProfileUpdate != null)
			u.setNeedsProfileUpdate(needsProfileUpdate);
		u.setFirstName(fname);
		u.setLastName(lname);
		u.setEmail(email);
		if (license != null && !license.equals(new WelneBexLicense()))
			u.setLicense(license);
		UserLanguage lang = defaultLangId == -1 ? null : UserLanguage.getLangFrom(defaultLangId);
		if (lang != null)
			u.setDefaultLanguage(lang);
		if (ideaScaleTokenUrl != null)
			u.setIdeaScaleTokenUrl(ideaScaleTokenUrl);
		if (passiveUpdateFrequency != null)
			u.setPassiveUpdateFrequency(passiveUpdateFrequency);
	}
}
