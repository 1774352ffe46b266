/*
 * Shows a section's questions as a chain of dependent spinners, in which each level lists only the
 * answers whose parent option text matches the text chosen one level up. answerIds and answerTexts
 * hold the chosen id and text for each level, by index. load fills them from saved responses,
 * onItemSelected edits them, and addSpinners(0) rebuilds every spinner from them. save then writes
 * one id, or none, into each question's response.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.android.ui.widgets.SpinnerButton;

public class DynamicLookUpTable implements ISurveyUI, AdapterView.OnItemSelectedListener {

	/**
	 * Parallel lists: entry i is the choice at level i, and the two lists are always added to, set
	 * and trimmed together.
	 */
	private ArrayList<Long> answerIds = new ArrayList<Long>();
	private ArrayList<String> answerTexts = new ArrayList<String>();
	private LinearLayout spinnerHolder;
	private ArrayList<Question> questions;
	private LayoutInflater inflator;
	private Context context;
	
	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {
		
		this.context = context;
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		questions = section.getQuestions();
		
		answerIds = new ArrayList<Long>();
		answerTexts = new ArrayList<String>();
		// Each question's first saved id is looked up in its answers, and an id with no matching
		// answer adds nothing. Every response must be non-null here.
		for (Question question : questions) {
			Response resp = question.getResponse();
			if (resp.getAnswerIds() != null && resp.getAnswerIds().size() > 0) {
				long curAnsId = resp.getAnswerIds().get(0);
				for (Answer answer : question.getAnswers()) {
					if (answer.getId() == curAnsId) {
						answerIds.add(curAnsId);
						answerTexts.add(answer.getText());
					}
				}
			}
		}
		
		View view = inflator.inflate(R.layout.survey_dynamic_lookup, parent, false);
		
		TextView txtQuestion = (TextView) view.findViewById(R.id.surveyQuestion);
		spinnerHolder = (LinearLayout) view.findViewById(R.id.spinHolder);
		// An empty title leaves the label empty; otherwise the rendered title is followed by a
		// newline.
		txtQuestion.setText(Utils.stringIsNullOrEmpty(section.getDisplayTitle())?"":Html.fromHtml(section.getDisplayTitle()) + "\n");

		addSpinners(0);
		
		return view;
	}

	// Adds the spinner for the given level and, while earlier levels are answered, the ones below it
	private void addSpinners(int index) {
		// Only the top call clears the holder, so the recursive calls append their spinners below
		// it.
		if (index == 0)
			spinnerHolder.removeAllViews();
		SpinnerButton spinner = (SpinnerButton) inflator.inflate(R.layout.survey_dynamic_lookup_spinner, spinnerHolder, false);
		spinner.setOnItemSelectedListner(this);
		// The tag carries the level, which onItemSelected reads to know which entry to change.
		spinner.setTag(Integer.valueOf(index));
		List<Answer> answers = questions.get(index).getAnswers();
		// Below the top level, answers are filtered by the text chosen one level up: if level 0
		// chose text X, level 1 lists only answers whose parent option text is X.
		if (index > 0) {
			answers = new ArrayList<Answer>();
			for (Answer answer : questions.get(index).getAnswers()) {
				if (answer.getParentOptionText().equals(answerTexts.get(index-1))) {
					answers.add(answer);
				}
			}
		}
		DynamicLookUpAdapter adapter = new DynamicLookUpAdapter(context, answers);
		spinner.setAdapter(adapter);
		spinnerHolder.addView(spinner);
		if (answerIds.size() > index)
			spinner.setSelectedId(answerIds.get(index));
		// A further spinner appears only under an answered level and while questions remain. With
		// 3 questions and 1 choice, spinners for levels 0 and 1 are shown.
		if (answerIds.size() > index && questions.size() > index + 1) {
			addSpinners(index + 1);
		}
	}
	
	@Override
	public boolean save(Section section) throws Exception {
		// A required section needs a choice for every question. Levels below the last choice are
		// written empty, so they drop ids left from an earlier choice above them.
		if (!section.isRequired() || answerIds.size() >= questions.size()) {
			// Example: with 3 questions and 2 choices a and b in an optional section, the
			// responses become [a], [b] and [].
			for (int i = 0; i < questions.size(); i++) {
				Response resp = questions.get(i).getResponse();
				ArrayList<Long> ansIds = new ArrayList<Long>();
				if (i < answerIds.size())
					ansIds.add(answerIds.get(i));
				resp.setAnswerIds(ansIds);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	@Override
	public String getValidationMessage() {
		return context.getString(R.string.error_section_not_answered);
	}
	
	private static class DynamicLookUpAdapter extends ArrayAdapter<Answer> {
		
		public DynamicLookUpAdapter(Context context, List<Answer> answers) {
			super(context, R.layout.text_with_radio, answers);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are answer ids, which is what addSpinners passes to setSelectedId.
			return getItem(position).getId();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		SpinnerButton spinner = (SpinnerButton) view;
		// The level comes from the tag set in addSpinners.
		int index = ((Integer)view.getTag()).intValue();
		Answer curAnswer = (Answer)spinner.getItem(position);
		// A first choice at a level is appended, and the rebuild adds the next level's spinner.
		if (answerIds.size() <= index) {
			answerIds.add(curAnswer.getId());
			answerTexts.add(curAnswer.getText());
			addSpinners(0);
		} else {
			// Selecting the current id again changes nothing and skips the rebuild. Example: with
			// choices [10,20,30], changing level 0 to 11 leaves [11] and shows the spinners for
			// levels 0 and 1.
			if (curAnswer.getId() != answerIds.get(index)) {
				answerIds.set(index, curAnswer.getId());
				answerTexts.set(index, curAnswer.getText());
				// a changed level invalidates every selection below it
				for (int i = answerIds.size() - 1; i > index; i--) {
					answerIds.remove(i);
					answerTexts.remove(i);
				}
				addSpinners(0);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
}
