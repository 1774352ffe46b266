/*
 * Lets the user pick any number of answers for a profile from a checkable list. load binds the
 * profile's answers to a ListView in multiple-choice mode. It pre-checks the rows given by the
 * profile's response or, when the response holds no answer ids, by its "; "-joined text value.
 * save rebuilds both the response's answer id list and the joined text from the checked rows,
 * which keeps the two forms in step. The list view is cached after the first load, and save reads
 * the adapter from it.
 */
package net.welnebex.android.ui.profile;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.ProfileAnswer;
import net.welnebex.android.model.Response;
import net.welnebex.android.ui.embee_pay.R;

public class MultiSelectProfile implements IProfileEditor {

	private View view;

	public MultiSelectProfile() {
	}

	@Override
	public View load(ViewGroup parentView, Context appContext, Profile profile) {
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(appContext);
			if (profile.isLangRTL()) {
				view = inflater.inflate(R.layout.profile_multiselect_rtl, parentView, false);
			} else {
				view = inflater.inflate(R.layout.profile_multiselect, parentView, false);
			}
		}
		ImageView imageView = (ImageView) view.findViewById(R.id.mprofileTypeIcon);
		imageView.setImageDrawable(appContext.getResources().getDrawable(profile.getImageResourceId()));
		TextView questionTextView = (TextView) view.findViewById(R.id.mprofileQuestion);
		String profileTitle = profile.getDisplayName();
		questionTextView.setText(profileTitle);

		ListView listView = (ListView) view.findViewById(R.id.mprofileListView);
		// Multiple-choice mode is what lets getCheckedItemPositions in save report the state of
		// each row.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		List<ProfileAnswer> answers = profile.getAnswers();
		// The order of getAnswers sets the row positions, and getIndecesForCurrentResponse relies
		// on that same order when it maps ids back to rows.
		ProfileAnswer[] answersArray = new ProfileAnswer[answers.size()];
		answers.toArray(answersArray);
		MultipleChoiceAdapter adapter = new MultipleChoiceAdapter(appContext,
				profile, answersArray);
		listView.setAdapter(adapter);

		//Change the selected indeces of the listview based on the current profile response.
		adapter.selectFromCurrentResponse(listView);

		return view;
	}

	@Override
	public void save(Profile profile) {
		ListView lv = (ListView) view.findViewById(R.id.mprofileListView);
		MultipleChoiceAdapter adapter = (MultipleChoiceAdapter) lv.getAdapter();
		Utils.hideSoftKeyboard(lv);
		// The response is cleared first. If nothing is checked, the response stays empty and the
		// value is null.
		profile.getResponse().clear();
		// Keyed by row position; get(i) returns false for rows that were never checked.
		SparseBooleanArray checkedPositions = lv.getCheckedItemPositions();

		if (checkedPositions != null && checkedPositions.size() > 0) {
			List<Long> answerIds = new ArrayList<>();
			// Walks the rows in list order, so the joined text follows that order. With rows "Red"
			// and "Blue" checked, the value is "Red" after the first match and "Red; Blue" after
			// the second.
			for (int i = 0; i < adapter.getCount(); i++) {
				if (checkedPositions.get(i) == true) {
					ProfileAnswer answer = adapter.getItem(i);
					answerIds.add(answer.getId());
					if (answerIds.size() == 1) {
						profile.setValue(answer.getText());
					} else {
						profile.setValue(profile.getValue() + "; " + answer.getText());
					}
				}
			}
			if (answerIds.size() > 0) {
				profile.getResponse().setAnswerIds(answerIds);
			}
		}
	}

	public boolean needsScrollingContainer() {
		return false;
	}

	/**
	 * The row layout follows the profile's RTL flag.
	 */
	private static int getListItemLayout(Profile profile) {
		return profile.isLangRTL() ? R.layout.simple_list_item_multiple_choice_custom_rtl
				: R.layout.simple_list_item_multiple_choice_custom;
	}

	private class MultipleChoiceAdapter extends ArrayAdapter<ProfileAnswer> {

		private Profile profile;

		protected MultipleChoiceAdapter(Context context, Profile profileArg,
                                        ProfileAnswer[] answers) {
			super(context, getListItemLayout(profileArg), answers);
			profile = profileArg;
		}

		/**
		 * Works in two stages. If the response has no answer ids and the value is not null, the
		 * value is split on ";". Each part is trimmed and compared case-sensitively with the
		 * answer texts, and the id of the first match is collected. The list is then stored on the
		 * response, even when it is empty. Next, each stored id is mapped to every row whose
		 * answer has that id. Example: value "Red; Blue" with answers [Blue, Red] yields the ids
		 * of Red then Blue, which become positions 1 and 0.
		 */
		private List<Integer> getIndecesForCurrentResponse() {
			Response response = profile.getResponse();
			List<Long> ansIds = new ArrayList<Long>();
			List<Integer> selectedPositions = new ArrayList<Integer>();

			if ((response.getAnswerIds() == null || response.getAnswerIds().size() == 0) && profile.getValue() != null) {
				String[] values = profile.getValue().split(";");
				for (int i = 0; i < values.length; i++) {
					for (ProfileAnswer ans : profile.getAnswers()) {
						if (values[i].trim().equals(ans.getText())) {
							ansIds.add(ans.getId());
							break;
						}
					}
				}
				response.setAnswerIds(ansIds);
			}

			if (response.getAnswerIds() != null &&
					response.getAnswerIds().size() > 0) {
				for (int j = 0; j < response.getAnswerIds().size(); j++) {
					long id = response.getAnswerIds().get(j);
					for (int i = 0; i < profile.getAnswers().size(); i++) {
						ProfileAnswer answer = profile.getAnswers().get(i);
						if (id == answer.getId()) {
							selectedPositions.add(i);
						}
					}
				}
			}
			return selectedPositions;
		}

		/**
		 * Checks the row at each position returned for the current response.
		 */
		private void selectFromCurrentResponse(ListView parent) {
			List<Integer> indexesToSelect = getIndecesForCurrentResponse();
			for (int i = 0; i < indexesToSelect.size(); i++) {
				parent.setItemChecked(indexesToSelect.get(i), true);
			}
		}

	}
}
