/*
 * Shows an image-choice question as a list of rows, each with an image and either a checkbox or a
 * radio button, chosen by the multiSelect flag. load inflates the layout into parent, sets the
 * question text, and seeds the adapter's selected id list with the saved answers. The adapter
 * builds one row per answer id and caches it. Its check listener keeps the selected id list in
 * step with the buttons, allowing one id in radio mode and any number in checkbox mode. save
 * validates that list against the section's required, exact-minimum and maximum settings, then
 * stores it in the response, and tapping an image opens a full preview.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.ImagePreview;
import net.welnebex.android.ui.embee_pay.R;

public class SelectImage implements ISurveyUI {
	String[] tempImageUrls = {
			"http://www.pollsite.example/images/visa.gif",
			"http://www.pollsite.example/images/mastercard.gif",
			"http://www.pollsite.example/images/amex.gif",
			"http://www.pollsite.example/images/discover.gif" };

	private Response response;
	/**
	 * Passed to each new adapter and also read by save to pick the validation rules.
	 */
	private Boolean multiSelect;
	private Context context;
	private ImageAdapter adapter;
	private String validationMsg;

	public SelectImage(Boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	/**
	 * Adapter whose answerIds list is the selection state that save reads.
	 */
	public class ImageAdapter extends BaseAdapter implements
	CompoundButton.OnCheckedChangeListener {
		private Context mContext;
		private List<Answer> answers;
		/**
		 * Row views keyed by answer id, so each answer's row is inflated, wired and given its
		 * image download once and then returned again on later calls.
		 */
		private HashMap<Long, View> listItems = new HashMap<Long, View>();
		/**
		 * Radio buttons of every row built so far, used to uncheck the others when one is checked.
		 */
		private List<RadioButton> radioButtons = new ArrayList<RadioButton>();
		private List<Long> answerIds = new ArrayList<Long>();
		private LayoutInflater inflator;
		private boolean multiSelect;

		public ImageAdapter(Context c, List<Answer> answers, boolean multiSelect) {
			mContext = c;

			this.answers = answers;
			inflator = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.multiSelect = multiSelect;
		}

		public int getCount() {
			return answers.size();
		}

		public Answer getItem(int position) {
			return answers.get(position);
		}

		public long getItemId(int position) {
			// The item id is the answer's own id, not its position.
			return getItem(position).getId();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final Answer answer = getItem(position);
			ViewGroup curItem;

			// convertView is not used, so rows come only from this cache.
			if (!listItems.containsKey(answer.getId())) {
				curItem = (ViewGroup) inflator.inflate(
						R.layout.survey_select_image_item, null);
				listItems.put(answer.getId(), curItem);
				CheckBox chkSelectImage = (CheckBox) curItem
						.findViewById(R.id.chkSelectImage);
				// The answer id is stored as the button's tag and read back in onCheckedChanged.
				chkSelectImage.setTag(answer.getId());
				chkSelectImage.setOnCheckedChangeListener(this);

				RadioButton rdSelectImage = (RadioButton) curItem
						.findViewById(R.id.rdSelectImage);
				rdSelectImage.setTag(answer.getId());
				rdSelectImage.setOnCheckedChangeListener(this);
				radioButtons.add(rdSelectImage);

				// The listener is attached before setChecked, so pre-checking a saved answer keeps
				// it in answerIds, which load already filled with every saved answer.
				boolean alreadyAnswerd = false;
				if (response.getAnswerIds() != null
						&& response.getAnswerIds().contains(answer.getId()))
					alreadyAnswerd = true;
				if (multiSelect) {
					chkSelectImage.setVisibility(View.VISIBLE);
					rdSelectImage.setVisibility(View.GONE);
					chkSelectImage.setText(answer.getText());
					if (alreadyAnswerd)
						chkSelectImage.setChecked(true);
				} else {
					chkSelectImage.setVisibility(View.GONE);
					rdSelectImage.setVisibility(View.VISIBLE);
					rdSelectImage.setText(answer.getText());
					if (alreadyAnswerd)
						rdSelectImage.setChecked(true);
				}
				ImageView imgOption = (ImageView) curItem
						.findViewById(R.id.imgOption);

				imgOption.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(context, ImagePreview.class);
						// The answer URL is appended to the API host for both the preview and the
						// thumbnail below.
						i.putExtra(ImagePreview.EXTRA_IMAGE_URL, "http://api.pollsite.example"
								+ answer.getUrl());
						i.putExtra(ImagePreview.EXTRA_TITLE, answer.getText());
						context.startActivity(i);
					}
				});

				ImageCacheGeneral.getInstance(mContext).startDownload(
						"http://api.pollsite.example" + answer.getUrl(), imgOption);
			} else {
				curItem = (ViewGroup) listItems.get(answer.getId());
			}

			return curItem;
		}

		@Override
		public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
			// Every button handled here got an answer id tag when its row was built.
			long answerId = (Long) btn.getTag();

			// Checkboxes add or remove their own id without duplicates, for example checking ids 3
			// then 5 gives [3,5], and unchecking 3 leaves [5].
			if (CheckBox.class.isInstance(btn)) {
				if (answerIds.contains(answerId)) {
					if (!isChecked)
						answerIds.remove(Long.valueOf(answerId));
				} else {
					if (isChecked)
						answerIds.add(answerId);
				}
			} else {
				// A checked radio button replaces the whole selection with its id. Unchecking the
				// other buttons calls back here with false, and those calls change nothing.
				if (isChecked) {
					answerIds.clear();
					answerIds.add(answerId);
					for (RadioButton rdBtn : radioButtons) {
						if (!rdBtn.equals(btn))
							rdBtn.setChecked(false);
					}
				}
			}
		}
	}

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {

		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The layout is attached to parent, and its root is then taken as parent's first child, so
		// parent is expected to hold no earlier child views.
		inflater.inflate(R.layout.survey_select_image, parent);

		View rootView = parent.getChildAt(0);

		TextView txtQuestion = (TextView) rootView
				.findViewById(R.id.surveyQuestion);
		ListView lstImages = (ListView) rootView.findViewById(R.id.grdImages);
		Question question = section.getQuestions().get(0);

		lstImages.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		response = question.getResponse();

		List<Answer> answers = question.getAnswers();

		String questionText = Utils.stringIsNullOrEmpty(section.getDisplayTitle()) ? ""
				: Html.fromHtml(section.getDisplayTitle()) + "\n";
		questionText += Html.fromHtml(section.getDisplayQuestionText());
		txtQuestion.setText(questionText);

		adapter = new ImageAdapter(context, answers, multiSelect);
		// Saved answers of rows not yet shown must be kept on save as well.
		if (response.getAnswerIds() != null)
			adapter.answerIds.addAll(response.getAnswerIds());

		lstImages.setAdapter(adapter);

		return rootView;
	}

	@Override
	public boolean save(Section section) throws Exception {
		List<Long> answerIds = adapter.answerIds;
		validationMsg = "";
		boolean error = false;

		// In single-select mode an empty selection is refused only when the section is required,
		// and otherwise the list is stored even when empty.
		if (!multiSelect) {
			if (section.isRequired() && answerIds.size() == 0) {
				error = true;
				validationMsg = context.getString(R.string.error_section_not_answered);
			} else {
				response.setAnswerIds(adapter.answerIds);
			}
		} else if (section.isRequired()) {
			// For required multi-select, the min-answers value is the exact count, else max-answers
			// is the upper bound (0 means none). For example, max 3 accepts 1 to 3 and refuses 0 or 4.
			if (section.isExactMinAnswers()) {
				if (answerIds.size() == section.getMinAnswers())
					response.setAnswerIds(answerIds);
				else {
					error = true;
					validationMsg = String.format("Please select exactly %d answer(s)", section.getMinAnswers());
				}
			} else if (answerIds.size() > 0
					&& (section.getMaxAnswers() <= 0 || answerIds.size() <= section.getMaxAnswers())) {
				response.setAnswerIds(answerIds);
			} else if (answerIds.size() <= 0) {
				error = true;
				validationMsg = context.getString(R.string.error_section_not_answered);
			} else {
				error = true;
				validationMsg = String.format("Please select at most %d answer(s)", section.getMaxAnswers());
			}
		} else {
			// When multi-select is not required, any selection, including none, is accepted.
			response.setAnswerIds(adapter.answerIds);
		}

		return !error;
	}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	public boolean goingBack() {
		return true;
	}

	
	@Override
	public String getValidationMessage() {
		return validationMsg;
	}
}
