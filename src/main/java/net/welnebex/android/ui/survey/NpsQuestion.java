/*
 * Shows a 0 to 10 score question as a 0-100 slider, and an image for the current score. load
 * builds a new view on every call, attaches itself as the slider listener and restores any stored
 * answer. save turns the slider position back into a score. It stores the answer at that index as
 * the first question's new response, but only if the slider changed since load. save returns true
 * in every case.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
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

public class NpsQuestion implements ISurveyUI, SeekBar.OnSeekBarChangeListener {

	private Context context;
	
	private static final int MAX_SLIDER_VALUE = 100;
	private SeekBar slider;
	private Section curSection;
	private ImageView npsImgAnswer;
	/**
	 * The index equals the score, so scores 0 to 10 need all eleven entries.
	 */
	private int[] answerImages = {R.drawable.num_0, R.drawable.num_1, R.drawable.num_2, R.drawable.num_3, R.drawable.num_4, R.drawable.num_5, R.drawable.num_6, R.drawable.num_7, R.drawable.num_8, R.drawable.num_9, R.drawable.num_10};
	private boolean isSliderChanged = false;

	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {
		this.context = context;
		// Reset on each load, so a slider left untouched leaves the stored response as it was.
		isSliderChanged = false;
		View npsView;

		LayoutInflater inflater = LayoutInflater.from(context);
		if(section.isLangRTL()){
			npsView = inflater.inflate(R.layout.survey_nps_rtl, null);
		}else{
			npsView = inflater.inflate(R.layout.survey_nps, null);
		}
		TextView npsQuestion = (TextView) npsView.findViewById(R.id.npsQuestion);
		TextView leftAnchor = (TextView)npsView.findViewById(R.id.npsLeftAnchor);
		TextView rightAnchor = (TextView)npsView.findViewById(R.id.npsRightAnchor);
		npsImgAnswer = (ImageView) npsView.findViewById(R.id.npsImgAnswer);
		slider = (SeekBar) npsView.findViewById(R.id.npsSeekBar);
		// The listener is attached before the restore below. Restoring a nonzero answer therefore
		// runs onProgressChanged, which sets the image and marks the slider as changed.
		slider.setOnSeekBarChangeListener(this);
		slider.setMax(MAX_SLIDER_VALUE);

		curSection = section;
		
		Question curQuestion = curSection.getQuestions().get(0);
		
		//previous answer
		if (curQuestion.getResponse() != null && curQuestion.getResponse().getAnswerIds() != null && curQuestion.getResponse().getAnswerIds().size() > 0) {
			long ansId = curQuestion.getResponse().getAnswerIds().get(0);
			for (int i = 0; i < curQuestion.getAnswers().size(); i++) {
				if (ansId == curQuestion.getAnswers().get(i).getId()) {
					// Answer index i becomes progress i*10, so index 7 shows at 70.
					slider.setProgress((i * MAX_SLIDER_VALUE) / 10);
					break;
				}
			}
		}
		
		String sectionTitle = (Utils.stringIsNullOrEmpty(section.getDisplayTitle()) ? "" : Html.fromHtml(section.getDisplayTitle()) + "\n");
		String questionText = sectionTitle  + Html.fromHtml(section.getDisplayQuestionText());
		npsQuestion.setText(questionText);
		leftAnchor.setText(curSection.getLeftAnchor());
		rightAnchor.setText(curSection.getRightAnchor());

		return npsView;
	}

	@Override
	public boolean save(Section section) throws Exception {
		
		if (isSliderChanged) {
			// For example, progress 73 gives 730/100 = 7 and picks answer index 7. A score of 10
			// needs at least eleven answers in the list.
			int score = (slider.getProgress() * 10) / MAX_SLIDER_VALUE;//0 to 10
			if (score >= 0 && score <= 10) {
				// A fresh Response replaces the old one rather than editing it.
				Response res = new Response();
				List<Long> ansIds = new ArrayList<Long>();
				Question curQuestion = section.getQuestions().get(0);
				long ansId = curQuestion.getAnswers().get(score).getId();
				ansIds.add(ansId);
				res.setAnswerIds(ansIds);
				curQuestion.setResponse(res);
			}
		}
		return true;
	}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int percent_progress, boolean fromUser) {
		
		isSliderChanged = true;
		//0 to 100
		int score = (percent_progress * 10) / MAX_SLIDER_VALUE;//0 to 10
		if (score >= 0 && score <= 10) {
			npsImgAnswer.setImageResource(answerImages[score]);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public String getValidationMessage() {
		// Uses the context stored by load, so load must have run first.
		return context.getString(R.string.error_section_not_answered);
	}
}
