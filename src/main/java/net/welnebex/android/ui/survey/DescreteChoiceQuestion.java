/*
 * Splits one question's answers into getNumTasks equal pages shown in a grid, with one radio
 * choice per page. The adapter builds a box for each answer listing its feature and level texts,
 * keeps one button checked across the page and reports the pick back through conceptSelected,
 * which stores it under the page index. save copies every stored pick into the response, then
 * either advances a page or returns true on the last one. goingBack steps back a page until the
 * first.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.embee_pay.R;

public class DescreteChoiceQuestion implements ISurveyUI {

	private int curPageIndex = 0;
	private int pageCount = 1;
	private int conceptsPerPage = 1;

	private List<Answer> answers;
	private Question curQuestion;
	private LayoutInflater inflator;
	private GridView grdDecreteChoice;
	private Context context;
	private TextView txtCurStep;
	private DescreteChoiceAdapter adapter;
	/**
	 * Maps page index to the answer id picked on that page. A new pick on the same page replaces
	 * the old one.
	 */
	private HashMap<Integer, Long> answerIds = new HashMap<Integer, Long>();

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {

		this.curQuestion = section.getQuestions().get(0);
		curPageIndex = 0;
		// Starting each load from page 0 with no picks. A pick already in the response is recorded
		// again when getView checks its button.
		answerIds.clear();

		this.answers = curQuestion.getAnswers();
		this.inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;

		View questionUi = inflator.inflate(R.layout.survey_descrete_choice,
				parent, false);
		txtCurStep = (TextView) questionUi.findViewById(R.id.txtCurStep);

		pageCount = section.getNumTasks();
		// Integer division: 10 answers over 3 tasks gives 3 per page, and answer 9 is never shown.
		// A task count of zero throws ArithmeticException.
		conceptsPerPage = answers.size() / pageCount;

		TextView txtQuestion = (TextView) questionUi
				.findViewById(R.id.txtQuestion);
		txtQuestion.setText(Utils.stringIsNullOrEmpty(section.getDisplayTitle()) ? ""
				: (Html.fromHtml(section.getDisplayTitle()) + "\n"));

		grdDecreteChoice = (GridView) questionUi
				.findViewById(R.id.grdDecreteChoice);
		setAdapter();

		return questionUi;
	}

	/**
	 * Builds a new adapter for the current page, dropping the cached boxes so they are rebuilt
	 * from the response.
	 */
	public void reLoad() {
		setAdapter();
	}

	public void conceptSelected(long answerId) {
		answerIds.put(curPageIndex, answerId);
	}

	@Override
	public boolean save(Section section) throws Exception {

		boolean saved = false;
		boolean isRequired = section.isRequired();

		// An optional section moves on without a pick. A required one needs a pick on the current
		// page.
		if (!isRequired || answerIds.get(curPageIndex) != null) {

			Response resp = curQuestion.getResponse();
			List<Long> ansIds = new ArrayList<Long>();

			// Collects the picks of every page stored so far, so the response accumulates across
			// pages. The order follows HashMap iteration.
			for (long ansId : answerIds.values()) {
				ansIds.add(ansId);
			}
			resp.setAnswerIds(ansIds);

			// With pageCount 3, the last page is index 2. Only then does save return true.
			if (curPageIndex == pageCount - 1) {
				// last page, save
				saved = true;
			} else {
				// load next set
				curPageIndex++;
				setAdapter();
			}
		} else {
			// The toast is shown here directly, which is why getValidationMessage returns an empty
			// string.
			Toast.makeText(context, "Please select an answer.",
					Toast.LENGTH_SHORT).show();
		}

		return saved;
	}

	private void setAdapter() {
		// Page i shows the slice starting at i * conceptsPerPage. For example, page 1 with 3 per
		// page shows answers 3 to 5.
		this.adapter = new DescreteChoiceAdapter(curQuestion, curPageIndex
				* conceptsPerPage, conceptsPerPage, context, this);
		grdDecreteChoice.setAdapter(adapter);
		txtCurStep.setText(String.format("Step %d of %d", curPageIndex + 1,
				pageCount));

	}

	@Override
	public boolean requiresScroll() {
		return false;
	}

	@Override
	public boolean goingBack() {
		boolean result = false;
		// Moving back a page rebuilds the grid and returns false, so the caller stays on this
		// section. Only on page 0 does it return true.
		if (curPageIndex > 0) {
			curPageIndex--;
			setAdapter();
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public String getValidationMessage() {
		return "";
	}

	private static class DescreteChoiceAdapter extends BaseAdapter implements
			View.OnClickListener, CompoundButton.OnCheckedChangeListener {

		private Question curQuestion;
		private List<Answer> answers;
		private LayoutInflater inflator;
		private int startIndex;
		private int length;
		private List<RadioButton> radioButtons = new ArrayList<RadioButton>();
		/**
		 * Caches each box by answer id, so the GridView's repeated getView calls return the same
		 * view and each radio button joins radioButtons only once. convertView is ignored.
		 */
		private HashMap<Long, ViewGroup> gridItems = new HashMap<Long, ViewGroup>();
		private DescreteChoiceQuestion questionUi;

		private DescreteChoiceAdapter(Question curQuestion, int startIndex,
				int length, Context context, DescreteChoiceQuestion questionUi) {
			inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.curQuestion = curQuestion;
			this.answers = curQuestion.getAnswers();
			this.startIndex = startIndex;
			this.length = length;
			this.questionUi = questionUi;
		}

		public int getCount() {
			return length;
		}

		public Answer getItem(int position) {
			return answers.get(startIndex + position);
		}

		public long getItemId(int position) {
			return getItem(position).getId();
		}

		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {

			Answer answer = getItem(position);
			List<Long> answerIds = curQuestion.getResponse().getAnswerIds();
			List<Answer.DescreteChoiceLevel> levels = answer.getLevels();

			ViewGroup descreteChoiceBox = gridItems.get(answer.getId());

			if (descreteChoiceBox != null) {
				return descreteChoiceBox;
			}

			descreteChoiceBox = (ViewGroup) inflator.inflate(
					R.layout.survey_descrete_choice_box, parent, false);

			ViewGroup lebelHolder = (ViewGroup) descreteChoiceBox
					.findViewById(R.id.labelHolder);

			RadioButton rdBtnDescreteChoice = (RadioButton) descreteChoiceBox
					.findViewById(R.id.rdBtnDescreteChoice);

			// The listener is attached before setChecked below, so restoring a stored pick also
			// reports it through conceptSelected.
			rdBtnDescreteChoice.setOnCheckedChangeListener(this);
			rdBtnDescreteChoice.setTag(answer);
			radioButtons.add(rdBtnDescreteChoice);
			descreteChoiceBox.setOnClickListener(this);

			for (Answer.DescreteChoiceLevel level : levels) {
				ViewGroup levelItem = (ViewGroup) inflator.inflate(
						R.layout.survey_descrete_choice_label,
						descreteChoiceBox, false);
				TextView txtHeader = (TextView) levelItem
						.findViewById(R.id.txtHeader);
				TextView txtValue = (TextView) levelItem
						.findViewById(R.id.txtValue);

				txtHeader.setText(level.getFeatureText() + ": ");
				txtValue.setText(level.getLevelText());
				lebelHolder.addView(levelItem);
			}

			if (answerIds != null) {
				rdBtnDescreteChoice.setChecked(answerIds.contains(answer
						.getId()));
			}

			gridItems.put(answer.getId(), descreteChoiceBox);

			return descreteChoiceBox;
		}

		@Override
		public void onClick(View descreteChoiceBox) {
			RadioButton rdBtnDescreteChoice = (RadioButton) descreteChoiceBox
					.findViewById(R.id.rdBtnDescreteChoice);
			// Tapping anywhere in the box checks its button, which fires onCheckedChanged.
			if (!rdBtnDescreteChoice.isChecked()) {
				rdBtnDescreteChoice.setChecked(true);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onCheckedChanged(CompoundButton rdBtnDescreteChoice,
				boolean isChecked) {

			// Unchecks are ignored. This is why the setChecked(false) calls below, which fire this
			// listener again, do not recurse.
			if (isChecked) {
				for (RadioButton rdBtn : radioButtons) {

					// The highlight goes on the radio button's direct parent.
					View descreteChoiceBox = (View) rdBtn.getParent();

					if (rdBtn != rdBtnDescreteChoice) {
						rdBtn.setChecked(false);
						descreteChoiceBox.setBackgroundResource(0);
					} else {
						rdBtn.setChecked(true);
						descreteChoiceBox
								.setBackgroundResource(R.drawable.rectangular_border_highlight);

						Answer ans = (Answer) rdBtn.getTag();
						questionUi.conceptSelected(ans.getId());
					}
				}
			}

		}
	}
}
