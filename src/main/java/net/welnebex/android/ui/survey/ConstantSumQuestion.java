/*
 * Shows a constant-sum question: each answer of the section's first question gets a number field,
 * and the values must add up to a target. The target is the section's task count when that is
 * positive, otherwise 100. One shared TextWatcher on every field re-sums the fields after each
 * edit, clears a field that pushes the sum past the target while showing a toast, and refreshes
 * the running total. save reads each attached row's field into a rank list paired with answer ids.
 * It succeeds when the sum hits the target, or when an optional section has nothing entered. Saved
 * ranks in the response prefill the fields through the adapter.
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

public class ConstantSumQuestion implements ISurveyUI
{
	private Context context;
	private View view;		
	private RankedOrderAdapter adapter;   
	private List<Answer> answers;
	private ListView listView; 
	private Response response;
	private TextView txtRunningTotal;
	/**
	 * Filled in by load with the target, so getValidationMessage returns an empty string until
	 * load has run.
	 */
	String validationMsg = "";
	
	private int totalSum = 100;
	
	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section)
	{
		this.context = context;
		this.answers = section.getQuestions().get(0).getAnswers();
		this.response = section.getQuestions().get(0).getResponse();

		// Example: 10 tasks make the fields add to 10; 0 or fewer keeps 100.
		if(section.getNumTasks() > 0) totalSum = section.getNumTasks();
		else totalSum = 100;

		// The layout is inflated once and reused on later loads, while the child views are looked
		// up again each time.
		if(view==null)
			view = LayoutInflater.from(context).inflate(R.layout.survey_constantsum, parent, false);
		
		TextView questionTextView = (TextView) view.findViewById(R.id.surveyQuestion);
		String sectionTitle = Utils.stringIsNullOrEmpty(section.getDisplayTitle())?"":Html.fromHtml(section.getDisplayTitle())+"\n";
		CharSequence questionText = sectionTitle+Html.fromHtml(section.getDisplayQuestionText()); 
	
		questionTextView.setText(questionText);
		 
		listView = (ListView) view.findViewById(R.id.answerListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		
		txtRunningTotal = (TextView) view.findViewById(R.id.txtRunningTotal);
		
		Question q = section.getQuestions().get(0);
		
		List<Answer> answers = q.getAnswers();
		Answer[] answersArray = new Answer[answers.size()]; 
		answers.toArray(answersArray);
		adapter = new RankedOrderAdapter(context, section, answersArray);
		listView.setAdapter(adapter);
		
		validationMsg = String.format(context.getString(R.string.error_constant_sum), totalSum);
		
		return view;
	}
	
	private final TextWatcher textWatcher = new TextWatcher(){

        public void onTextChanged(CharSequence s, int start, int before, int count){
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after){
        }

        // The argument is not used; the check is on the sum of all fields, which already includes
        // the edited field's new text.
        private boolean isLesThanTotalSum(int current){
        	return getRunningSum() <= totalSum;
        }

        // Reads list children by index, one per answer, so every answer's row must be attached;
        // empty or non-numeric text adds nothing.
        private int getRunningSum(){
        	Integer sum = 0;
        	for(int i=0;i<answers.size();i++){
        		EditText et = (EditText)listView.getChildAt(i).findViewById(R.id.editRank);
        		String text = et.getText().toString();
        		if(text != null && !text.equals("")){
        			try {
        				sum += Integer.parseInt(text);
        			} catch (NumberFormatException e) {}
        		}
        	}
        	return sum;
        }

        // Empty or non-numeric text counts as 0. Example: target 100, fields 60 and 30, typing 20
        // in a third gives 110, so that field is cleared and the total shows 90. Clearing
        // re-enters this method with empty text, which passes.
        public void afterTextChanged(Editable s)
        {
        	int current = 0;
        	try {
        		current = Integer.parseInt(s.toString());
        	} catch (NumberFormatException e) {}
        	
           if(current > totalSum || current < 0 || !isLesThanTotalSum(current)){
            	 Toast.makeText(context, String.format(context.getString(R.string.error_constant_sum), totalSum), Toast.LENGTH_SHORT).show();
        		 s.clear();
        	 }
        	 // Recomputed after any clearing, so the total matches the fields as they now stand.
        	 txtRunningTotal.setText(String.valueOf(getRunningSum()));
        }
    };
	
	
	@Override
	public boolean save(Section section) throws Exception
	{ 
		 
	    ListView lv = (ListView)view.findViewById(R.id.answerListView);
	    RankedOrderAdapter adapter = (RankedOrderAdapter) lv.getAdapter();
		Utils.hideSoftKeyboard(lv);
		
		Question question = section.getQuestions().get(0);
		// The response is cleared first and then always refilled with every id and rank, even when
		// validation fails.
		question.getResponse().clear();
		
		boolean deny = false;
		List<Long> answerIds = new ArrayList<Long>();
		List<Short> ranks = new ArrayList<Short>();

		Integer sum = 0;
		int   emptyCount = 0;
		int   filledCount = 0;
		// Only attached rows are read, each paired with the adapter item at the same index; an
		// empty field records rank 0. Non-numeric text makes parseShort throw out of save.
		for(int i=0;i<listView.getChildCount();++i){
		 	  
			Answer answer = adapter.getItem(i);
			answerIds.add(answer.getId());
			
			EditText et = (EditText)listView.getChildAt(i).findViewById(R.id.editRank);
    		String text = et.getText().toString();
    		
    		if(text != null && !text.equals("")){
    			ranks.add(Short.parseShort(text));
    			sum = sum + Short.parseShort(text);
    			filledCount++;
    		}
    		else
    		{
    			ranks.add((short)0);
    			emptyCount++;
    		}
		}
		
		// catch validation of constant sum
		if(section.isRequired()){
			// the entered values have to add up to the constant sum
			deny = sum != totalSum;
		}else{
			// we don't need this question to be answered if no values are provided
			// thus we don't deny the answer if no values are entered
			// but if some is entered which doesn't match the sum validate it as well
			deny = sum > 0 && sum != totalSum;
		}
		
		question.getResponse().setAnswerIds(answerIds);
		question.getResponse().setRanks(ranks);
		return !deny;
	}
	
	@Override
	public boolean requiresScroll()
	{
		return true;
	}
	
	@Override
    public boolean goingBack()
    {
    	return true;
    }
	
	public boolean needsScrollingContainer()
	{
		return false;
	}
	
	public String getValidationMessage(){
    	return validationMsg;
    }
	
	private class RankedOrderAdapter extends ArrayAdapter<Answer>
	{
		private LayoutInflater inflater;
		private int[] ranks;
		private Section section;

		private class ViewHolder
		{
			EditText rank;
			TextView textItem;
		}
		
		protected RankedOrderAdapter(Context context, Section section, Answer[] answers)
		{
			super(context, R.layout.ranked_order_item, R.id.textItem, answers);
			inflater = LayoutInflater.from(context); 
			ranks = new int[answers.length];
			this.section = section;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			Answer answer = getItem(position);
		 	 
			Short rank;
			try
			{
				// Any failure reading a saved rank, such as a missing or shorter list, falls back
				// to 0.
				rank = response.getRanks().get(position);
			}
			catch (Exception e)
			{
				rank = 0;
			}

			ViewHolder holder;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.survey_constant_sum_item, parent, false);
				holder = new ViewHolder();
				holder.textItem = (TextView) convertView.findViewById(R.id.textItem);
				holder.rank = (EditText) convertView.findViewById(R.id.editRank);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.textItem.setText(answer.getText());

			
			// Zero means no saved value, so the field's text is not set.
			if (rank>0)
			{
				holder.rank.setText(String.valueOf(rank));
			}
			 
			// Every field shares the one watcher, so an edit in any row re-sums the whole list.
			holder.rank.addTextChangedListener(textWatcher);
			holder.rank.setOnTouchListener(touchListener);
			return convertView;
		}

	}
	
	/**
	 * requestFocus is posted so that it runs after the touch has been handled; returning false
	 * lets the EditText handle the touch as usual.
	 */
	private final View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) 
	    {
	      v.post(new Runnable()
	      {
	        public void run()
	        {
	          v.requestFocus();
	        }
	      });
	      return false;
	    }
	};
}
