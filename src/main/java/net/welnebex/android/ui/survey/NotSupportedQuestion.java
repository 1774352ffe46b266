/*
 * Placeholder screen for sections with no dedicated UI: it inflates a fixed layout once and always
 * saves successfully without touching the section.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.embee_pay.R;

public class NotSupportedQuestion implements ISurveyUI {

	private View view;
	private Context context;
	
	public NotSupportedQuestion() { }
	
	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {
		this.context = context;
		// The inflated view is kept and returned again on later loads.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.not_supported, parent, false);
		}
		
		return view;
	}

	@Override
	public boolean save(Section section) {
		//nothing to save
		return true;
	}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	public boolean needsScrollingContainer(){
		return true;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	@Override
	public String getValidationMessage() {
		// Uses the context stored by load, so load must have run first.
		return context.getString(R.string.error_section_not_answered);
	}
}
