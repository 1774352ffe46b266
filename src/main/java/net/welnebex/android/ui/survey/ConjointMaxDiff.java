/*
 * Shows a max-diff section as one list in which each answer row has a "most" and a "least" radio
 * button, driven by the section's first two questions. load reads each question's saved first
 * answer id, and the nested adapter checks matching buttons when their rows are first inflated.
 * onCheckedChanged keeps one checked button per column among the buttons it has recorded, stops a
 * row from being both, and swaps a thumb image. save turns the chosen positions back into answer
 * ids, one per question. The adapter inflates with the static inflater set in load, so load must
 * run before rows are built.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.embee_pay.R;

public class ConjointMaxDiff implements ISurveyUI
{
	private ConjointMatrixAdapter adapter;
	private Question questionMost, questionLeast;
	private static LayoutInflater inflator;
	private Context context;
	
	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section)
	{
		this.context = context;
		
		View root;
		// The section needs at least two questions: index 0 feeds the "most" column and index 1
		// the "least" column.
		questionMost = section.getQuestions().get(0);
		questionLeast = section.getQuestions().get(1);
		
		// 0 stands for no earlier choice; getView compares it to answer ids, so only an answer
		// whose id is 0 would match it.
		long ansIdMostSelected = 0;
		long ansIdLeastSelected = 0;
		
		if(questionMost.getResponse().getAnswerIds() != null && questionMost.getResponse().getAnswerIds().size() > 0)
			ansIdMostSelected = questionMost.getResponse().getAnswerIds().get(0);

		if(questionLeast.getResponse().getAnswerIds() != null && questionLeast.getResponse().getAnswerIds().size() > 0)
			ansIdLeastSelected = questionLeast.getResponse().getAnswerIds().get(0);

		// Kept in a static field because the static adapter class inflates its rows with it.
		inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		root = inflator.inflate(R.layout.survey_conjoint_max_diff, parent, false);

		ListView listView = (ListView)root.findViewById(R.id.conjointMainList);
		TextView txtQuestion = (TextView)root.findViewById(R.id.txtQuestion);

		adapter = new ConjointMatrixAdapter(questionMost, questionLeast, ansIdMostSelected, ansIdLeastSelected);
		
		listView.setAdapter(adapter);
		
		// An empty title gives empty text; otherwise the HTML title is rendered, and joining it to
		// a String turns it into plain text followed by a newline.
		txtQuestion.setText(Utils.stringIsNullOrEmpty(section.getDisplayTitle())?"":Html.fromHtml(section.getDisplayTitle())+"\n");

		return root;
	}

	@Override
	public boolean save(Section section) throws Exception
	{
		boolean saved = false;
		boolean isRequired = true;
		// Each column that has a choice (not -1) replaces its question's answer list with a
		// one-element list of the chosen id.
		if(!isRequired || adapter.getMostAnsId()!=-1 && adapter.getLeastAnsId()!=-1){
			if(adapter.getMostAnsId()!=-1){
				List<Long> ansIdsMost = new ArrayList<Long>();
				ansIdsMost.add(adapter.getMostAnsId());
				questionMost.getResponse().setAnswerIds(ansIdsMost);
			}

			if(adapter.getLeastAnsId()!=-1){
				List<Long> ansIdsLeast = new ArrayList<Long>();
				ansIdsLeast.add(adapter.getLeastAnsId());
				questionLeast.getResponse().setAnswerIds(ansIdsLeast);
			}
			saved = true;
		}
		
		// When nothing was stored, the call still succeeds for a non-required section, and earlier
		// responses are left as they were.
		return saved || !section.isRequired();
	}

	/**
	 * Every map is keyed by the radio button view ids R.id.chkMost and R.id.chkLeast, so a
	 * button's own id selects its column's question, answers, stored position and button list.
	 */
	public static class ConjointMatrixAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener
	{

		private HashMap<Integer,Question> questions = new HashMap<Integer,Question>();
		private HashMap<Integer,List<Answer>> answers = new HashMap<Integer,List<Answer>>();
		/**
		 * Column id to the zero-based answer index that is checked; a missing key means no choice
		 * in that column.
		 */
		private HashMap<Integer,Integer> checkedPositions = new HashMap<Integer,Integer>();
		private HashMap<Integer,Long> ansSelectedAtInit = new HashMap<Integer,Long>();
		private HashMap<Integer,List<RadioButton>> radioButtons = new HashMap<Integer,List<RadioButton>>();
		private List<ImageView> thumbs = new ArrayList<ImageView>();
		
		public ConjointMatrixAdapter(Question questionMost, Question questionLeast, long ansIdMostSelected, long ansIdLeastSelected)
		{
			questions.put(R.id.chkMost, questionMost);
			questions.put(R.id.chkLeast, questionLeast);
			
			answers.put(R.id.chkMost, questionMost.getAnswers());
			answers.put(R.id.chkLeast, questionLeast.getAnswers());
			
			ansSelectedAtInit.put(R.id.chkMost, ansIdMostSelected);
			ansSelectedAtInit.put(R.id.chkLeast, ansIdLeastSelected);
			
			radioButtons.put(R.id.chkMost, new ArrayList<RadioButton>());
			radioButtons.put(R.id.chkLeast, new ArrayList<RadioButton>());
		}
		
		@Override
		public int getCount()
		{
			// Row 0 is a header, so 4 "most" answers give 5 rows, with rows 1–4 showing answers
			// 0–3; rows also index the "least" answers by position-1, so that list needs at least
			// as many entries.
			return answers.get(R.id.chkMost).size()+1;
		}

		@Override
		public Answer getItem(int position)
		{
			// The header row gets an empty placeholder Answer, and getItemId gives it id 0.
			return (position==0) ? new Answer() : answers.get(R.id.chkMost).get(position-1);
		}

		@Override
		public long getItemId(int position) {
			return (position == 0) ? 0 : answers.get(R.id.chkMost).get(position-1).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Answer ansMost = getItem(position);

			ViewGroup itemView;
			boolean isCorrectItem = false;
			// A recycled view is reused only when its id matches the row kind (header or answer
			// row); otherwise a fresh layout is inflated.
			if(convertView != null){
				if(position == 0 && convertView.getId() == R.id.conjoint_max_diff_header)
					isCorrectItem = true;
				else if (position !=0 && convertView.getId() == R.id.conjoint_max_diff_row)
					isCorrectItem = true;
			}

			if (isCorrectItem) {
				itemView = (ViewGroup) convertView;
			}else{
				if(position == 0){
					itemView = (ViewGroup) inflator.inflate(R.layout.survey_conjoint_max_diff_header, parent, false);
					TextView txtMost = (TextView) itemView.findViewById(R.id.txtMost);
					TextView txtLeast = (TextView) itemView.findViewById(R.id.txtLeast);
					txtMost.setText(questions.get(R.id.chkMost).getDisplayQuestionText());
					txtLeast.setText(questions.get(R.id.chkLeast).getDisplayQuestionText());
				}else {
					itemView = (ViewGroup) inflator.inflate(R.layout.survey_conjoint_max_diff_row, parent, false);
					RadioButton chkMost = (RadioButton) itemView.findViewById(R.id.chkMost);
					RadioButton chkLeast = (RadioButton) itemView.findViewById(R.id.chkLeast);
					ImageView thumb = (ImageView) itemView.findViewById(R.id.imgThumb); 
					// Buttons and thumb are appended together when a row is first inflated, so one
					// index holds one row's views in every list; onCheckedChanged finds the row by
					// the button itself. Restoring the earlier selection also happens only here.
					radioButtons.get(R.id.chkMost).add(chkMost);
					radioButtons.get(R.id.chkLeast).add(chkLeast);
					
					thumbs.add(thumb);
					
					// The map holds a Long, so this unboxes it and compares values with the answer
					// id.
					if(ansSelectedAtInit.get(R.id.chkMost) == answers.get(R.id.chkMost).get(position-1).getId()){
						checkedPositions.put(R.id.chkMost, position-1);
						chkMost.setChecked(true);
					}

					if(ansSelectedAtInit.get(R.id.chkLeast) == answers.get(R.id.chkLeast).get(position-1).getId()){
						checkedPositions.put(R.id.chkLeast, position-1);
						chkLeast.setChecked(true);
					}
				}
			}				

			// Tag and listener are set on every bind, so a reused row reports its current
			// zero-based answer index.
			if (position !=0) {
				RadioButton chkMost = (RadioButton) itemView.findViewById(R.id.chkMost);
				RadioButton chkLeast = (RadioButton) itemView.findViewById(R.id.chkLeast);
				chkMost.setTag(position-1);
				chkLeast.setTag(position-1);
				chkMost.setOnCheckedChangeListener(this);
				chkLeast.setOnCheckedChangeListener(this);
	
				TextView txtAnswer = (TextView) itemView.findViewById(R.id.txtAnswer);
				txtAnswer.setText(ansMost.getText());
			}

			return itemView;
		}

		@Override
		public void onCheckedChanged(CompoundButton btn, boolean checked) {
			// pos is the answer index from the tag; row is the slot where this button was recorded
			// on inflation, and it also picks the thumb.
			int pos = (Integer) btn.getTag();
			int id =btn.getId();
			int row = radioButtons.get(id).indexOf(btn);
			// Example: checking "most" on recorded row 2 clears every other "most" button and the
			// "least" button of row 2. Each setChecked(false) re-enters this method with checked
			// false, which blanks that row's thumb.
			if(checked){
				for(int key:radioButtons.keySet()){
					for(int i=0;i<radioButtons.get(key).size();i++){
						RadioButton rdBtn = radioButtons.get(key).get(i);
						if(rdBtn != btn && key==id) rdBtn.setChecked(false);
						if(i==row && key!=id && rdBtn.isChecked()) rdBtn.setChecked(false);
					}
				}
				checkedPositions.put(id,pos);
				if(id == R.id.chkMost) thumbs.get(row).setImageResource(R.drawable.thumbs_up);
				else thumbs.get(row).setImageResource(R.drawable.thumbs_down);
				
			}else{
				// Forgets the column's stored choice only if it equals this button's position, so
				// unchecking some other button leaves the choice intact.
				if (Integer.valueOf(pos).equals(checkedPositions.get(id))) checkedPositions.remove(id);
				thumbs.get(row).setImageBitmap(null);
			}
		}
		
		/**
		 * Maps the stored position back to an answer id, or returns -1 when the column has no
		 * choice.
		 */
		public long getMostAnsId(){
			long id = -1;
			if(checkedPositions.containsKey(R.id.chkMost)){
				int pos = checkedPositions.get(R.id.chkMost);
				id = answers.get(R.id.chkMost).get(pos).getId();
			}
			return id;
		}
		
		public long getLeastAnsId(){
			long id = -1;
			if(checkedPositions.containsKey(R.id.chkLeast)){
				int pos = checkedPositions.get(R.id.chkLeast);
				id = answers.get(R.id.chkLeast).get(pos).getId();
			}
			return id;
		}
	}

	@Override
	public boolean goingBack()
	{
		return true;
	}

	@Override
	public boolean requiresScroll()
	{
		return true;
	}
	
	/**
	 * Reads the context stored by load, so load must have run first.
	 */
	public String getValidationMessage(){
		return context.getString(R.string.error_section_not_answered);
	}
}
