/*
 * Shows a single text question, restores its stored text, and sets the input style from the
 * section subtype: "E" gives a one-line email field, "D" a one-line signed decimal field, anything
 * else a taller free-text box. load must run before save, because save and validate read the view
 * and the section that load keeps. save writes the typed text into the first question's response
 * before validating, so the text is stored even when validation fails. getValidationMessage
 * returns the message left by the latest validate call.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.welnebex.Timer;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.embee_pay.R;

public class FreeFormQuestion implements ISurveyUI {

	private View view;
	private Context context;
	Section section;
	String validationMsg;

	public FreeFormQuestion() { }
	
	@Override
	public View load(ViewGroup parent, Context context, Survey survey, final Section section) {
		this.context = context;
		this.section = section;
		// The view is inflated once and reused on later loads, while the texts, input type and
		// listeners are applied again on each load.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			if(section.isLangRTL()){
				view = inflater.inflate(R.layout.survey_freeform_rtl, parent, false);
			}else{
				view = inflater.inflate(R.layout.survey_freeform, parent, false);
			}
		}
		
		TextView instruction = (TextView)view.findViewById(R.id.surveyQuestion);
		
		//question title
		String sectionTitle = (Utils.stringIsNullOrEmpty(section.getDisplayTitle()) ? "" : Html.fromHtml(section.getDisplayTitle()) + "\n");
		String questionText = sectionTitle  + Html.fromHtml(section.getDisplayQuestionText());
		instruction.setText(questionText);

		final EditText text = (EditText)view.findViewById(R.id.commentEdit);
		
		//previous answer if any
		text.setText(section.getQuestions().get(0).getResponse().getText());
		
		if("E".equals(section.getSubtype())){	
			text.setMaxLines(1);
			text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}else if("D".equals(section.getSubtype())){
			text.setMaxLines(1);
			text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}else {
			//free text gets a minimum height
			text.setMinHeight((int)Utils.convertDpToPixel(100, context));
		}

		//open keyboard
		Timer tmr = new Timer();
		// Focus is requested after a 100 ms delay, and the keyboard is shown only if the field
		// actually took focus.
		tmr.start(100, new Timer.TimerElasped() {
			
			@Override
			public void elasped(Timer timr, long realElaspedTimeMili) {
				if (text.requestFocus())
					Utils.showSoftKeyboard(text);
			}
		});

		text.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Utils.showSoftKeyboard(v);
				// Returning false leaves the touch for the EditText to handle as usual, such as
				// placing the cursor.
				return false;
			}
		});

		return view;
	}

	@Override
	public boolean save(Section section) {
		EditText text = (EditText)view.findViewById(R.id.commentEdit);
		section.getQuestions().get(0).getResponse().setText(text.getText().toString());

		boolean isValid = validate();
		if (isValid) {
			Utils.hideSoftKeyboard(text);
		}

		return isValid;
	}

	private boolean validate() {
		// Reset to the generic message on every call, and the branches below overwrite it where
		// they fail.
		validationMsg = "Please enter a value in input field.";
		boolean isValid = true;

		EditText text = (EditText)view.findViewById(R.id.commentEdit);
		String val = text.getText().toString();
		// Empty input skips every format check and passes only when the section is not required.
		if (Utils.stringIsNullOrEmpty(val)) {
			//if not required it is valid
			isValid = !section.isRequired();
		} else if("E".equals(section.getSubtype())){
			isValid = Utils.isValidEmail(val);
			if(!isValid) {
				validationMsg = "Input is not a valid Email address.";
			}
		} else if("D".equals(section.getSubtype())){

			try {
				double num = Double.parseDouble(val);
				// The range check applies only when min is below max. For example, with min 1 and
				// max 10, "12.5" parses but fails, while "abc" goes to the catch. When min is not
				// below max, any parsable number passes.
				if (section.getMinAnswers() < section.getMaxAnswers()) {
					isValid = (num >= section.getMinAnswers() && num <= section.getMaxAnswers());
					validationMsg = String.format("Input value must be between %d & %d", section.getMinAnswers(), section.getMaxAnswers());
				}
			}catch (NumberFormatException e){
				isValid = false;
				validationMsg = "Input is not a valid number.";
			}

		} else  {
			// A positive numTasks acts as a character limit, so with 200 an input of 250
			// characters fails. Zero or less means no limit.
			if (section.getNumTasks() > 0) {
				isValid = (val.length() <= section.getNumTasks());
				validationMsg = String.format("Input field is limitted to %d number of characters.", section.getNumTasks());
			}
		}
		return isValid;
	}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	public boolean needsScrollingContainer(){
		return true;
	}

	@Override
	public String getValidationMessage() {
		return validationMsg;
	} 

}
