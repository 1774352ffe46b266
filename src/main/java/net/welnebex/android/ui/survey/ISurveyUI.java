package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

/**
 * One survey screen. load builds the view for a section, and save writes the user's input back and
 * returns false when the section is not valid.
 */
public interface ISurveyUI {
	
	View load(ViewGroup parent, Context context, Survey survey, Section section);
	/**
	 * Performs the save operation for the current Section.
	 */
	boolean save(Section section) throws Exception;

	boolean requiresScroll();
	
	boolean goingBack();
	/**
	 * Returns a user friendly message that is displayed in case the section is not valid
	 */
	String getValidationMessage();
}
