/*
 * Lets the user pick one answer for a profile on a wheel. The wheel adapter puts a "please select
 * one" prompt at index 0 and the profile's answers at 1 to n, so each wheel index is the answer
 * index plus one. load turns the wheel to the item matching the current value. save maps the wheel
 * position back to an answer and stores its text along with the answer itself, or null for the
 * prompt.
 */
package net.welnebex.android.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.ProfileAnswer;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.arabic.ArabicUtilities;

public class SelectOneProfile implements IProfileEditor {

	private View view;

	public SelectOneProfile() {
	}

	@Override
	public View load(ViewGroup parentView, Context appContext, Profile profile) {
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(appContext);
			if (profile.isLangRTL()) {
				view = inflater.inflate(R.layout.selectone_profile_editor_rtl, parentView, false);
			} else {
				view = inflater.inflate(R.layout.selectone_profile_editor, parentView, false);
			}
		}
		ImageView imageView = (ImageView) view.findViewById(R.id.profileTypeIcon);
		TextView question = (TextView) view.findViewById(R.id.profileQuestion);
		WheelView wheel = (WheelView) view.findViewById(R.id.wheelView);

		imageView.setImageDrawable(appContext.getResources().getDrawable(profile.getImageResourceId()));
		String profileTitle;
		// The title comes from getName rather than the display name, and for RTL profiles it is
		// passed through ArabicUtilities.reshape before being shown.
		if (profile.isLangRTL()) {
			profileTitle = ArabicUtilities.reshape(profile.getName());
		} else {
			profileTitle = profile.getName();
		}
		question.setText(profileTitle);
		ProfileAnswersAdapter adapter = new ProfileAnswersAdapter(appContext, profile);
		wheel.setViewAdapter(adapter);
		// Starts at the position of the current value, or at 0 (the prompt) when nothing matches.
		wheel.setCurrentItem(adapter.loadCurrentValue());
		return view;
	}

	@Override
	public void save(Profile profile) {
		WheelView wheel = (WheelView) view.findViewById(R.id.wheelView);
		Utils.hideSoftKeyboard(wheel);
		ProfileAnswersAdapter adapter = (ProfileAnswersAdapter) wheel.getViewAdapter();
		// getProfileAnswer returns null for the prompt, so leaving the prompt selected clears both
		// the value and the selected answer.
		ProfileAnswer answer = adapter.getProfileAnswer(wheel.getCurrentItem());
		if (answer != null) {
			profile.setValue(answer.getText());
		} else {
			profile.setValue(null);
		}
		profile.setSelectedAnswer(answer);
	}

	private static int getWheelItemLayout(Profile profile) {
		return profile.isLangRTL() ? R.layout.wheel_text_item_rtl
				: R.layout.wheel_text_item;
	}

	private class ProfileAnswersAdapter extends AbstractWheelTextAdapter {

		private Profile profile;

		protected ProfileAnswersAdapter(Context context, Profile profileArg) {
			super(context, getWheelItemLayout(profileArg), NO_RESOURCE);
			profile = profileArg;
			setItemTextResource(R.id.wheelText);
			loadCurrentValue();
		}

		@Override
		public int getItemsCount() {
			// One extra item for the prompt row at index 0.
			return profile.getAnswers().size() + 1;
		}

		@Override
		protected CharSequence getItemText(int index) {
			String answerText;
			if (index == 0) {
				answerText = context.getString(R.string.please_select_one);
			} else {
				ProfileAnswer answer = profile.getAnswers().get(index - 1);
				answerText = answer.getText();
				if (profile.isLangRTL()) {
					answerText = ArabicUtilities.reshape(answerText);
				}
			}
			return answerText;
		}

		/**
		 * Compares the current value with the answer texts, ignoring case, and the first match
		 * wins. With answers [Yes, No] and value "no", it finds i = 1 and returns 2 after the
		 * shift. A null value never matches, because equalsIgnoreCase(null) is false, so the
		 * result is 0.
		 */
		private int loadCurrentValue() {
			int selectedIndex = 0;
			boolean answerFound = false;
			for (int i = 0; i < profile.getAnswers().size(); i++) {
				ProfileAnswer answer = profile.getAnswers().get(i);
				if (answer.getText().equalsIgnoreCase(profile.getValue())) {
					selectedIndex = i;
					answerFound = true;
					break;
				}
			}
			selectedIndex++;
			return answerFound ? selectedIndex : 0;
		}

		/**
		 * Undoes the shift: index 2 returns the answer at 1, while index 0 or any index past the
		 * number of answers returns null.
		 */
		private ProfileAnswer getProfileAnswer(int selectedIndex) {
			return selectedIndex > 0 && selectedIndex <= profile.getAnswers()
					.size() ? profile.getAnswers().get(selectedIndex - 1)
					: null;
		}
	}
}
