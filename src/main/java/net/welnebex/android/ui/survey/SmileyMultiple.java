/*
 * Presents a single-choice question as a row of image tiles, one per answer of the section's first
 * question, and saves the answer id of the tapped tile. load reuses one inflated layout, clears
 * the old tiles and adds new ones, tags each tile with its Answer, starts an image download for
 * it, and highlights the tile that matches the stored response. A shared click listener keeps one
 * tile highlighted and remembers it in selectedSmiley, which save reads. With no tile selected,
 * save fails for a required section and otherwise leaves the response as it was.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.embee_pay.R;

public class SmileyMultiple implements ISurveyUI {
	/**
	 * Tile last tapped or restored from the stored response; null means no choice, and save gets
	 * the Answer from its tag.
	 */
	private View selectedSmiley=null;
	/**
	 * Tiles of the current load, indexed like the answers, so the click listener can clear every
	 * highlight.
	 */
	private View[] smileyes = null;
	private View view;
	private Context context;
	private Section section;

	@Override
	public boolean requiresScroll() {
		return true;
	}

	@Override
	public View load(ViewGroup container, Context context, Survey survey,
			Section section) {
		this.context = context;
		this.section = section;
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			if (section.isLangRTL())
				view = inflater.inflate(R.layout.survey_smiley_multiple_rtl, container,
						false);
			else
				view = inflater
						.inflate(R.layout.survey_smiley_multiple, container, false);
		}
		ViewGroup multiSmileys = (ViewGroup) view
				.findViewById(R.id.smileyMultiType);
		// Old tiles are removed first so that repeated loads do not stack duplicate tiles on the
		// reused layout.
		multiSmileys.removeAllViews();
		SmileyClicked smileyClickedListner = new SmileyClicked();
		// need to load and set question and answers
		TextView question = (TextView) view.findViewById(R.id.smileyQuestion);
		String sectionTitle = Utils.stringIsNullOrEmpty(section.getDisplayTitle()) ? ""
				: Html.fromHtml(section.getDisplayTitle()) + "\n";
		CharSequence questionText = sectionTitle
				+ Html.fromHtml(section.getDisplayQuestionText());
		question.setText(questionText);
		if (section.getQuestions() != null && section.getQuestions().size() > 0) {
			LayoutInflater inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			List<Answer> answers = section.getQuestions().get(0).getAnswers();
			// Position of the stored answer in the answer list, or -1 when there is none.
			int selectedIndex = loadCurrentResponse();
			// Reset so a tile from an earlier load cannot stay selected.
			selectedSmiley = null;

			for (int i = 0; i < answers.size(); i++) {

				// Inflating with the parent as root attaches each tile in order, so child i lines
				// up with answer i.
				inflator.inflate(R.layout.survey_smiley_item, multiSmileys);
			}

			if (multiSmileys.getChildCount() > 0) {
				smileyes = new View[multiSmileys.getChildCount()];
			}
			
		
			for (int i = 0; i < multiSmileys.getChildCount(); i++) {
				
				smileyes[i] = multiSmileys.getChildAt(i);
				smileyes[i].setOnClickListener(smileyClickedListner);
			
				
				TextView smileyText =(TextView) smileyes[i].findViewById(R.id.txtsmiley);
				ImageView smileyImage=(ImageView) smileyes[i].findViewById(R.id.imgSmiley);
				ImageCacheGeneral.getInstance(context).startDownload("http://api.media-host.example"+answers.get(i).getUrl(), smileyImage);
				// A stored answer is highlighted and kept as the selection.
				if (selectedIndex == i) {
					smileyes[i].setBackgroundColor(Color.BLACK);
					selectedSmiley = smileyes[i];
				} else
					smileyes[i].setBackgroundColor(Color.TRANSPARENT);
				// The Answer tag lets save recover the choice from the tapped view alone.
				smileyes[i].setTag(answers.get(i));
				smileyText.setText(answers.get(i).getDisplayText());
			}
		}

		return view;
	}

	/**
	 * Returns the raw answer position with no prompt offset, so it matches tile indexes directly;
	 * -1 matches no tile.
	 */
	private int loadCurrentResponse() {
		int selectedIndex = -1;
		Question q = section.getQuestions().get(0);
		Response response = q.getResponse();
		if (response.getAnswerIds() != null) {
			long id = response.getAnswerIds().get(0);
			for (int i = 0; i < q.getAnswers().size(); i++) {
				Answer answer = q.getAnswers().get(i);
				if (id == answer.getId()) {
					// found the answer, break the loop
					selectedIndex = i;
					break;
				}
			}
		}
		return selectedIndex;
	}

	@Override
	public boolean save(Section section) throws Exception {
		boolean valid = false;
		Question question = section.getQuestions().get(0);
		if (selectedSmiley != null && selectedSmiley.getTag() != null) {

			Answer answer = (Answer) selectedSmiley.getTag();
			question.getResponse().clear();
			List<Long> answerIds = new ArrayList<Long>();
			answerIds.add(answer.getId());
			question.getResponse().setAnswerIds(answerIds);
		} else // no item selected
		{
			if (section.isRequired()) {
				return valid;
			}
		}
		valid = true;
		return valid;
	}

	@Override
	public String getValidationMessage() {
		return context.getString(R.string.error_section_not_answered);
	}

	/**
	 * Clears every tile first and then highlights the tapped one, so only one tile is marked at a
	 * time.
	 */
	final class SmileyClicked implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			

			for (int i = 0; i < smileyes.length; i++) {
				smileyes[i].setBackgroundColor(Color.TRANSPARENT);
			}

			selectedSmiley = v;
			v.setBackgroundColor(Color.BLACK);
	
		}

	}
	@Override
	public boolean goingBack()
	{
		return true;
	}
}
