/*
 * Shows a ranking question where each answer is a list row with a numeric field, and the user
 * types a distinct rank into each one. load inflates the layout once, sets the question text and
 * builds the row adapter from the section's first question. The adapter fills the fields from any
 * saved ranks and attaches shared listeners to each field. While the user types, the text watcher
 * clears any value outside 1 to the answer count, or one already used in another row, skipping the
 * row that the focus listener recorded. save reads every row's field, checks that the ranks run
 * unbroken from 1 up to the needed top rank, and only then writes answer ids and ranks to the
 * response.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.embee_pay.R;

public class RankedOrderQuestion implements ISurveyUI {
	private View view;
	private Context context;
	private RankedOrderAdapter adapter;
	private List<Answer> answers;
	private ListView listView;
	private Response response;
	/**
	 * Position of the row whose rank field last gained focus, so the duplicate check skips the
	 * field being edited; -1 until a field is focused.
	 */
	private int lastPosition = -1;
	/**
	 * Set by save and handed out by getValidationMessage.
	 */
	private String validationMsg = "";

	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		this.context = context;
		answers = section.getQuestions().get(0).getAnswers();
		response = section.getQuestions().get(0).getResponse();
		// The view is inflated on the first call only and reused later, while answers and response
		// are refreshed from the section on every call.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			if (section.isLangRTL()) {
				view = inflater.inflate(R.layout.survey_rankedorder_rtl, parent, false);
			} else {
				view = inflater.inflate(R.layout.survey_rankedorder, parent, false);
			}
		}
		TextView questionTextView = (TextView) view
				.findViewById(R.id.surveyQuestion);

		// A non-empty title goes on its own line above the question text.
		String questionText = Utils.stringIsNullOrEmpty(section.getDisplayTitle()) ? ""
				: Html.fromHtml(section.getDisplayTitle()) + "\n";

		questionText += Html.fromHtml(section.getDisplayQuestionText());

		questionTextView.setText(questionText);

		listView = (ListView) view.findViewById(R.id.answerListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		Question q = section.getQuestions().get(0);
		List<Answer> answers = q.getAnswers();
		Answer[] answersArray = new Answer[answers.size()];
		answers.toArray(answersArray);
		adapter = new RankedOrderAdapter(context, section, answersArray);

		listView.setAdapter(adapter);

		return view;
	}

	public boolean save(Section section) {
		ListView lv = (ListView) view.findViewById(R.id.answerListView);
		RankedOrderAdapter adapter = (RankedOrderAdapter) lv.getAdapter();
		Utils.hideSoftKeyboard(lv);
		Question question = section.getQuestions().get(0);
		question.getResponse().clear();
		boolean deny = false;

		List<Long> answerIds = new ArrayList<>();
		List<Short> ranks = new ArrayList<>();
		int emptyCount=0, filledCount=0;

		// The count is the number of row views the list holds right now, and each row is read from
		// its child view by index.
		int ansCount = listView.getChildCount();
		int topRankNeeded = ansCount;
		validationMsg = String.format("Please give rank between 1 to %d to all options.", ansCount);
		// A positive task count lowers the requirement from ranking every option to ranking only
		// the top N.
		if (section.getNumTasks() > 0){
			topRankNeeded = section.getNumTasks();
			validationMsg = String.format("Please rank top %d items.", topRankNeeded);
		}
		for (int i = 0; i < ansCount; i++) {
			Answer answer = adapter.getItem(i);
			answerIds.add(answer.getId());

			EditText et = (EditText) listView.getChildAt(i).findViewById(R.id.editRank);
			String rankText = et.getText().toString();
			// An empty field is stored as rank 0 so that ranks stays index-aligned with answerIds.
			if (rankText != null && ! rankText.equals("") ) {
				ranks.add(Short.parseShort(rankText));
				filledCount++;
			} else {
				ranks.add((short)0);
				emptyCount++;
			}
		}

		// Finds the largest k such that ranks 1 to k all appear. For example, ranks [2,1,0,4]
		// contain 1 and 2 but not 3, so rankedUpTo is 2, which passes when the task count is 2 and
		// fails when all 4 options are needed.
		int rankedUpTo = 0;
		for (short i=1; i<=ansCount; i++){
			if (! ranks.contains(i))
				break;
			else
				rankedUpTo = i;
		}

		// Once any field is filled the ranking must reach the needed top rank, and leaving every
		// field empty is refused only when the section is required.
		if (filledCount > 0) {
			if (rankedUpTo < topRankNeeded)
				deny = true;
		} else {
			if (section.isRequired())
				deny = true;
		}

		// The response was cleared above, so a refused save leaves it empty.
		if (! deny) {
			question.getResponse().setAnswerIds(answerIds);
			question.getResponse().setRanks(ranks);
		}
		return !deny;
	}

	public boolean requiresScroll() {
		return true;
	}

	public boolean goingBack() {
		return true;
	}
	
	private class RankedOrderAdapter extends ArrayAdapter<Answer> {
		private Section section;
		private int[] ranks;

		private LayoutInflater inflater = null;

		private class ViewHolder {
			TextView textItem;
			EditText rank;
		}

		protected RankedOrderAdapter(Context context, Section section,
				Answer[] answers) {
			super(context, R.layout.ranked_order_item, R.id.textItem, answers);
			inflater = LayoutInflater.from(context);
			ranks = new int[answers.length];
			this.section = section;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			Answer answer = getItem(position);

			// A missing rank list or a position beyond it falls back to 0, which means no saved
			// rank, and the field is then left as it is.
			Short rank;
			try {
				rank = response.getRanks().get(position);
			} catch (Exception ex) {
				rank = 0;
			}
			View v;
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view, and its two child views
			// are kept in a tag holder for reuse.
			if (convertView == null) {
				v = inflater.inflate(R.layout.ranked_order_item, parent, false);
				holder = new ViewHolder();
				holder.textItem = (TextView) v.findViewById(R.id.textItem);
				holder.rank = (EditText) v.findViewById(R.id.editRank);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}

			holder.textItem.setText(answer.getText());
			if (rank > 0)
				holder.rank.setText(String.valueOf(rank));

			holder.rank.addTextChangedListener(textWatcher);
			holder.rank.setOnTouchListener(touchListener);
			holder.rank.setOnFocusChangeListener(focusChangeListner);

			return v;
		}
	}

	// Handle the touch
	private final View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// Focus is requested in a posted task that runs after the touch is handled, and
			// returning false lets the field process the touch normally.
			v.post(new Runnable() {

				public void run() {
					v.requestFocus();
				}
			});
			return false;
		}
	};
	/**
	 * Doesn't allow repeat values and values outside 1 to total items
	 */
	private final TextWatcher textWatcher = new TextWatcher() {

		private boolean isDuplicate(int current) {
			try {
				// Scans every row field except the one at lastPosition; any failure while reading
				// the rows counts as not a duplicate.
				for (int i = 0; i < answers.size(); i++) {
					if (i == lastPosition)
						continue;
					EditText et = (EditText) listView.getChildAt(i)
							.findViewById(R.id.editRank);
					String rankText = et.getText().toString();
					if (rankText != null && ! rankText.equals("") && Integer.parseInt(rankText) == current)
						return true;
				}
			} catch (Exception ex) {
				return false;
			}
			return false;
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				int max = answers.size();
				int current = Integer.parseInt(s.toString());
				// For example, with 4 answers, typing 5 or 0, or a rank already in another row,
				// shows the range message and clears the field.
				if (current > max || current <= 0 || isDuplicate(current)) {
					Toast.makeText(context,
							context.getResources().getString(
									R.string.error_rank_range, 1, max),
									Toast.LENGTH_SHORT).show();
					// Clearing the field runs this watcher again with empty text, and that parse
					// failure ends in the catch below.
					s.clear();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	};

	View.OnFocusChangeListener focusChangeListner = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// Records which row is being edited, for the duplicate check in the text watcher.
				lastPosition = listView.getPositionForView(v);
			}
		}
	};

	public boolean needsScrollingContainer() {
		return false;
	}



	@Override
	public String getValidationMessage() {
		return validationMsg;
	}
}
