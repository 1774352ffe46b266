/*
 * Shows a section's first question as a list of answers that can be dragged into order, and
 * records that order as ranks. load binds the question's answers to an IconicAdapter inside a
 * TouchListView and wires the drop, remove and click listeners. A drop reorders the adapter and
 * sets orderChanged, which numbers the rows and lets save write ids and ranks. save must follow
 * load, since it reads the adapter and the response that load fetched or created. Tapping a row
 * opens that answer's image in ImagePreview.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.ImagePreview;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.android.ui.widgets.TouchListView;

public class DraggableRankedOrderQuestion implements ISurveyUI {

	private IconicAdapter adapter = null;
	private List<Answer> answers;
	private LayoutInflater inflator;
	private Context context;
	/**
	 * Becomes true on the first drop, or when load finds saved ranks. Until then rows show no
	 * numbers and save writes empty lists.
	 */
	private boolean orderChanged = false;
	private Response response;
	private ImageView img;
	private TextView txtQuestion;
	
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Removing the item and inserting it at the target index moves it there: dragging A
			// from 0 to 2 in A,B,C gives B,C,A.
			Answer item = adapter.getItem(from);
			adapter.remove(item);
			adapter.insert(item, to);
			orderChanged = true;
		}
	};

	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which) {
			// A removal does not set orderChanged, so removing rows alone leaves the section
			// unanswered.
			adapter.remove(adapter.getItem(which));
		}
	};
	
	private AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener() {
        @Override
		public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
        	Intent intent = new Intent(context, ImagePreview.class);
    		// Answer urls are paths appended to a fixed host, the same address getView builds for
    		// the row icon.
    		intent.putExtra(ImagePreview.EXTRA_IMAGE_URL, "http://api.host.example" + adapter.getItem(pos).getUrl());
    		intent.putExtra(ImagePreview.EXTRA_TITLE, "");
    		context.startActivity(intent);
        }
    };
	
	@Override
	public View load(ViewGroup parent, Context context, Survey survey, Section section) {

		this.context = context;
		answers = section.getQuestions().get(0).getAnswers();
		response = section.getQuestions().get(0).getResponse();
		// A question with no response gets a new one attached, so save always has a response to
		// write to.
		if (response == null) {
			response = new Response();
			section.getQuestions().get(0).setResponse(response);
		}
		

		// Saved ranks from an earlier visit count as an answer already given, so rows are numbered
		// and save writes the order again without a new drag.
		orderChanged = response.getRanks() != null && response.getRanks().size() > 0;
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.survey_draggable_rankorder, null);
		txtQuestion = (TextView) v.findViewById(R.id.surveyQuestion);
		txtQuestion.setText(section.getQuestions().get(0).getQuestionText());
		TouchListView tlv = (TouchListView) v.findViewById(android.R.id.list);
		adapter = new IconicAdapter();
		tlv.setAdapter(adapter);
		tlv.setDropListener(onDrop);
		tlv.setRemoveListener(onRemove);
		tlv.setOnItemClickListener(onClick);
		return v;
	}

	@Override
	public boolean save(Section section) throws Exception {
		ArrayList<Long> answerIds = new ArrayList<Long>();
		ArrayList<Short> ranks = new ArrayList<Short>();
		// Each id's rank is its row position: the order B,C,A saves ids B,C,A with ranks 0,1,2.
		// With no change, both lists are written empty.
		if (orderChanged){
			for (int i = 0; i < adapter.getCount(); i++) {
				Answer ans = adapter.getItem(i);
				answerIds.add(ans.getId());
				ranks.add((short) i);
			}
		}
		response.setAnswerIds(answerIds);
		response.setRanks(ranks);
		// A list that was never reordered passes only in an optional section.
		return (orderChanged || !section.isRequired());
	}

	@Override
	public boolean requiresScroll() {
		return false;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	class IconicAdapter extends ArrayAdapter<Answer> {	
		
		/**
		 * Keeps one row per answer id and uses it instead of convertView, so each answer keeps its
		 * own row and image across redraws and drags.
		 */
		HashMap<Long, View> usedViews = new HashMap<Long, View>();
		
		IconicAdapter() {
			super(context, R.layout.survey_draggable_item, answers);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Answer ans = getItem(position);
			
			View row = usedViews.get(ans.getId());
			if (row == null) {
				row = inflator.inflate(R.layout.survey_draggable_item, parent, false);
				usedViews.put(ans.getId(), row);
			}
			img = (ImageView)row.findViewById(R.id.icon);
			
			// The tag holds the url last requested for this image view. A download starts only
			// when the url differs, so a cached row is not fetched again.
			if (!("http://api.host.example" + ans.getUrl()).equals(img.getTag())) {
				img.setTag("http://api.host.example" + ans.getUrl());
				ImageCacheGeneral.getInstance(context).startDownload("http://api.host.example" + ans.getUrl(),
						img);
			}
			TextView txtAnswer = (TextView)row.findViewById(R.id.txtOption);
			txtAnswer.setText(ans.getText());
			TextView txtIndex = (TextView)row.findViewById(R.id.txtIndex);
			// Numbers follow position, so after a drop every row shows its new rank, counted from
			// 1.
			if (orderChanged)
				txtIndex.setText(String.valueOf(position+1));
			else
				txtIndex.setText("");
			return row;
		}
	}

	@Override
	public String getValidationMessage() {
		return context.getString(R.string.error_section_not_answered);
	}
}
