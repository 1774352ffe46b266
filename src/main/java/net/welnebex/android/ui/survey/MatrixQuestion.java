/*
 * Shows a section's questions as a list of sliders, one row per question, each picking one of that
 * question's answers. The adapter keeps the chosen answer index per row in answers, with -1 for
 * none. The array is filled from stored responses when the adapter is built and updated as sliders
 * move. The outer questionsAnswered map records which question ids the user has touched. save
 * reads both: a required section fails unless every question was touched; otherwise each response
 * gets the selected answer id or stays empty. load must run before save or getValidationMessage.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.ImagePreview;
import net.welnebex.android.ui.embee_pay.R;

public class MatrixQuestion  implements ISurveyUI {

	private View view;
	private Context context;

	/**
	 * Maps question id to row position. It is filled only in onStartTrackingTouch and is not
	 * cleared by load.
	 */
	private HashMap<Long, Integer> questionsAnswered = new HashMap<Long, Integer>();

	private boolean answered = false;

	public MatrixQuestion() { 

	}

	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {
		this.context = context;
		
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.survey_matrix, parent, false);
		}

		TextView question = (TextView)view.findViewById(R.id.surveyQuestion);
		
		//question title
		String sectionTitle = (Utils.stringIsNullOrEmpty(section.getDisplayTitle()) ? "" : Html.fromHtml(section.getDisplayTitle()) + "\n");
		String questionText = sectionTitle  + Html.fromHtml(section.getDisplayQuestionText());
		question.setText(questionText);

		ListView listView = (ListView)view.findViewById(R.id.answerListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		Question[] questionsArray = new Question[section.getQuestions().size()];
		section.getQuestions().toArray(questionsArray);
		MatrixAdapter adapter = new MatrixAdapter(context, section, questionsArray);
		listView.setAdapter(adapter);

		return view;
	}

	@Override
	public boolean save(Section section) {

		//prepare response for the user's choice
		ListView lv = (ListView)view.findViewById(R.id.answerListView);
		//on save answers are read from the list's adapter
		MatrixAdapter adapter = (MatrixAdapter)lv.getAdapter();

		List<Question> questions = section.getQuestions();
		
		//check required: every question must have been touched
		if (section.isRequired()) {
			for (Question question : questions) {
				if(!questionsAnswered.containsKey(question.getQuestionId())){
					return false;
				}
			}
		}

		//save responses in model
		for (int i = 0;i < questions.size(); i++) {
			Question question = questions.get(i);
			question.getResponse().clear();
			// The index comes from the adapter, not from the slider, so a row left at its default
			// middle position without a move yields null here.
			Answer answer = adapter.getSelectedAnswerForQuestionAt(i);
			if(answer != null){
				List<Long> answerIds = new ArrayList<Long>();
				answerIds.add(answer.getId());
				question.getResponse().setAnswerIds(answerIds);
			}
		}

		return true;
	}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	public boolean needsScrollingContainer(){
		return false;
	}

	@Override
	public boolean goingBack() {
		return true;
	}
	
	public void setAnswered(boolean val){
		this.answered = val;
	}

	@Override
	public String getValidationMessage() {
		return context.getString(R.string.error_section_not_answered);
	}
	
	private class MatrixAdapter extends ArrayAdapter<Question> implements SeekBar.OnSeekBarChangeListener {

		private class ViewHolder {

			public SeekBar seekBar;
			public TextView textLeft;
			public TextView textRight;
			public TextView surveyQuestion;
			public ImageView imgRate;
		}

		private LayoutInflater inflater;
		/**
		 * Last even progress recorded for each row position.
		 */
		private SparseIntArray prevProgress = new SparseIntArray();
		private int[] answers;
		private Toast toast;
		private Section section;
		
		protected MatrixAdapter(Context context, Section section, Question[] objects) {
			super(context, R.id.surveyQuestion, objects);
			inflater = LayoutInflater.from(context);
			// -1 marks a question with no selected answer yet.
			answers = new int[objects.length];
			for (int i = 0; i < objects.length; i++) {
				answers[i] = -1;
			}
			
			this.section = section;
			loadCurrentAnswers();
		}

		private Answer getSelectedAnswerForQuestionAt(int position) {
			// The stored index points straight into this question's answer list.
			return (answers[position] != -1) ? getItem(position).getAnswers().get(answers[position]) : null;
		}
		
		/**
		 * Turns the first stored answer id of each question into its index in the answer list. An
		 * id with no match leaves the entry at -1.
		 */
		private void loadCurrentAnswers(){
			
			for (int i = 0;i < getCount(); i++) {
				final Question q = getItem(i);

				final List<Long> ids = q.getResponse().getAnswerIds();
				if (ids != null && ids.size() > 0) {
					//find answer
					Long id = ids.get(0);
					
					for(int j=0; j < q.getAnswers().size(); j++){
						if(id == q.getAnswers().get(j).getId()){
							answers[i] = j;
							break;
						}
					}
					
					
				}
			}
			
			
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			final Question q = getItem(position);
			if (convertView == null) {
				
				if(section.isLangRTL()){
					convertView = inflater.inflate(R.layout.matrix_item_rtl, null);
				} else {
					convertView = inflater.inflate(R.layout.matrix_item, null);
				}

				holder = new ViewHolder();
				holder.textLeft = (TextView)convertView.findViewById(R.id.leftText);
				holder.textRight = (TextView)convertView.findViewById(R.id.rightText);
				holder.imgRate = (ImageView)convertView.findViewById(R.id.imgRate);
				holder.surveyQuestion = (TextView)convertView.findViewById(R.id.surveyQuestion);
				holder.seekBar = (SeekBar)convertView.findViewById(R.id.seekBar);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder)convertView.getTag();
				// A recycled bar keeps its listener; it is detached while the bar is set for this row.
				holder.seekBar.setOnSeekBarChangeListener(null);
			}
			//odd steps lie between two answers; set on every bind, as rows are recycled
			holder.seekBar.setMax((q.getAnswers().size() * 2) - 2);

			holder.surveyQuestion.setText(q.getDisplayQuestionText());
			holder.textLeft.setText(q.getAnswers().get(0).getDisplayText());
			holder.textRight.setText(q.getAnswers().get(q.getAnswers().size() - 1).getDisplayText());
			
			holder.seekBar.setTag(position);
			
			//if rating is supported for the question
			if("E".equals(section.getSubtype())){
				holder.imgRate.setVisibility(View.VISIBLE);
				holder.imgRate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(context, ImagePreview.class);
						i.putExtra(ImagePreview.EXTRA_IMAGE_URL, "http://api.host.example" + q.getUrl());
						i.putExtra(ImagePreview.EXTRA_TITLE, q.getDisplayQuestionText());
						context.startActivity(i);
					}
				});
				
				ImageCacheGeneral.getInstance(context).startDownload("http://api.host.example" + q.getUrl(), holder.imgRate);
			}
			
			// Answer index j is shown at even step 2j. Unanswered rows sit in the middle, so 5
			// answers give max 8 and position 4, yet answers stays -1 until the user moves the
			// slider.
			if (answers[position] != -1)
				holder.seekBar.setProgress(answers[position] * 2);
			else {
				holder.seekBar.setProgress((holder.seekBar.getMax() / 2));
			}
			
			// The listener is attached after setProgress, so positioning a new or recycled row
			// records no answer.
			holder.seekBar.setOnSeekBarChangeListener(this);

			return convertView;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
			
			if (seekBar.getTag() == null) {
				return;
			}
			
			final int pos = ((Integer)seekBar.getTag()).intValue();
			// An odd step reached by touch is pushed one step up, which calls back here with an
			// even value. An odd value not from touch falls to the else branch and is halved
			// downward.
			if ((progress % 2) != 0 && fromTouch) {
				//snap to the next answer step
				if (prevProgress.get(pos) > progress) {
				}

				seekBar.setProgress(progress + 1);
			} else {
				prevProgress.put(pos, progress);
				
				// For example, progress 6 selects answer index 3.
				int ansIndex = progress / 2;

				answers[pos] = ansIndex;
				
				Question q = getItem(pos);

				if (toast == null) {
					toast = Toast.makeText(seekBar.getContext(), "", Toast.LENGTH_SHORT);
				}

				// One toast is reused, and cancelling it before setting the new text makes each
				// pick replace the previous popup.
				toast.cancel();
				toast.setText(q.getAnswers().get(ansIndex).getDisplayText());
				toast.show();
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
			int position = (Integer)seekBar.getTag();
			final Question q = getItem(position);

			// Touching a slider marks its question as answered for the required check, even if its
			// value never changes.
			questionsAnswered.put(q.getQuestionId(), position);

			setAnswered(true);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
}
