/*
 * Shows a single-choice question as a scrolling wheel and writes the picked answer back to the
 * section's first question. load inflates the layout once, in RTL or LTR form, and sets the title
 * and question text. It then builds an adapter whose item 0 is a "please select" prompt and whose
 * items 1..n are the question's answers, and turns the wheel to the stored response. save reads
 * the wheel position back through that same adapter, so load must run before save. Picking nothing
 * fails validation only when the section is required.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.embee_pay.R;

public class SelectOneQuestion implements ISurveyUI 
{
	/**
	 * Kept across load calls so the layout is inflated once and reused, and save finds the wheel
	 * through it.
	 */
	private View view=null;
	private Context context;
	public boolean needsScrollingContainer() 
	{
		return true;
	}
	/**
	 * Row layout follows the answer language direction, which is separate from the question
	 * direction used for the page layout.
	 */
	private static int getWheelItemLayout(Section section)
	{
		return section.isAnswerLangRTL()?R.layout.wheel_text_item_rtl:R.layout.wheel_text_item;
	}
	@Override
	public View load(ViewGroup container, Context context, Survey survey,Section section) 
	{
		this.context=context;
		if(view==null)
		{
			LayoutInflater inflater=LayoutInflater.from(context);
			if(section.isLangRTL())
				view =inflater.inflate(R.layout.survey_selectone_rtl, container,false);
			else
				view =inflater.inflate(R.layout.survey_selectone, container,false);
		}
		//need to load and set question and answers
		TextView question=(TextView) view.findViewById(R.id.surveyQuestion);
		WheelView wheel = (WheelView) view.findViewById(R.id.wheelView);
		
		// A non-empty title is rendered from HTML and put on its own line above the question;
		// joining it to a String turns the rendered HTML into plain text, so styling such as bold
		// is not kept.
		String sectionTitle=Utils.stringIsNullOrEmpty(section.getDisplayTitle())?"":Html.fromHtml(section.getDisplayTitle())+"\n";
		CharSequence questionText=sectionTitle+Html.fromHtml(section.getDisplayQuestionText());
		question.setText(questionText);
		
        // A new adapter is built on each load, so the wheel reflects the section passed in this
        // time.
        SectionAnswersAdapter adapter=new SectionAnswersAdapter(context,section);
		wheel.setViewAdapter(adapter);
		
		// The returned index already counts the prompt row: a stored answer at list position 2
		// gives wheel item 3, and no stored answer gives 0, the prompt.
		int selection=adapter.loadCurrentResponse();
		wheel.setCurrentItem(selection);
		return view;
	}
	/**
	 * Reads only the section's first question; each wheel position is the answer position plus
	 * one.
	 */
	private class SectionAnswersAdapter extends AbstractWheelTextAdapter
	{
        private Section section;
		protected SectionAnswersAdapter(Context context,Section section) 
		{
			super(context,getWheelItemLayout(section), NO_RESOURCE);
			this.section=section;
			setItemTextResource(R.id.wheelText);
		}
		@Override
		public int getItemsCount() 
		{
			Question q=section.getQuestions().get(0);
			// One extra item for the prompt row, so 4 answers give 5 wheel items.
			return q.getAnswers().size()+1;
		}
		@Override
		protected CharSequence getItemText(int index) 
		{
			String text;
			if(index==0)
			{
				// select from list text
				text=context.getString(R.string.please_select_one);
			}
			else
			{
				Question q=section.getQuestions().get(0);
				// Wheel index 1 maps to answer 0.
				Answer answer=q.getAnswers().get(index-1);
				text=answer.getDisplayText();
			}
			return text;
		}
		private int loadCurrentResponse()
		{
			int selectedIndex=-1;
			Question q=section.getQuestions().get(0);
			Response response = q.getResponse();
			// Only the first stored answer id is matched, since this question holds a single
			// choice.
			if(response.getAnswerIds()!=null)
			{
				long id=response.getAnswerIds().get(0);
				for (int i = 0; i < q.getAnswers().size(); i++) 
				{
					Answer answer=q.getAnswers().get(i);
					if(id==answer.getId())
					{
						// found the answer, break the loop
						selectedIndex=i;
						break;
					}
				}
			}
			// A missing or unmatched id stays -1 and becomes 0, which selects the prompt row.
			selectedIndex++; // real answers are from index 1(0 is select from list text)
			return selectedIndex;
		}
		private Answer getAnswer(int selectedIndex)
		{
			List<Answer> answers = section.getQuestions().get(0).getAnswers();
			// Index 0 (the prompt) or any index past the answer count gives null, which save
			// treats as no selection.
			return (selectedIndex>0 && selectedIndex<=answers.size())?answers.get(selectedIndex-1):null;
		}
	}
	@Override
	public boolean save(Section section) 
	{
		WheelView wheel = (WheelView) view.findViewById(R.id.wheelView);
		// hide keyboard for EditText
		Utils.hideSoftKeyboard(wheel);
		Question question = section.getQuestions().get(0);
		//save current response
		SectionAnswersAdapter adapter=(SectionAnswersAdapter) wheel.getViewAdapter();
		// search for the current answer we have selected
		Answer answer=adapter.getAnswer(wheel.getCurrentItem());
		if(answer!=null)
		{
			// Earlier response data is cleared before the single new id is stored.
			question.getResponse().clear();
			List<Long> answerIds=new ArrayList<Long>();
			answerIds.add(answer.getId());
			question.getResponse().setAnswerIds(answerIds);
		}
		else // no item selected
		{
			// A required section with nothing picked fails, and the stored response is left as it
			// was.
			if(section.isRequired())
			{
				//error
				return false;
			}
			else
			{
				// this question is not required. Clear all response info
				question.getResponse().clear();
			}
		}
		return true;
	}
	@Override
	public boolean requiresScroll() 
	{
		return true; 
	}
	@Override
	public String getValidationMessage() 
	{
		// context is set in load, so load must have run first.
		return context.getString(R.string.error_section_not_answered);
	}
	@Override
	public boolean goingBack()
	{
		return true;
	}
}
