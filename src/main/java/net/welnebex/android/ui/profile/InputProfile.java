/*
 * Edits a profile's value as free text. load inflates and caches an RTL or LTR layout, fills in
 * the icon, question and current display value, and keeps the EditText in a field that subclasses
 * can adjust. After a 200 ms timer it focuses the box and shows the soft keyboard. save writes the
 * box's text into the profile value and hides the keyboard.
 */
package net.welnebex.android.ui.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.welnebex.Timer;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.ui.embee_pay.R;

@SuppressWarnings("WeakerAccess")
public class InputProfile implements IProfileEditor {
	
	private View view;
	/**
	 * Set again on every load. Subclasses such as NumericProfile change its settings after calling
	 * super.load, and the delayed focus callback reads it.
	 */
	protected EditText edit;

	public InputProfile() {
	}
	
	@Override
	public View load(ViewGroup parentView, Context applicationContext,
                     Profile profile) {
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(applicationContext);
			if (profile.isLangRTL()) {
				view = inflater.inflate(R.layout.input_profile_editor_rtl, parentView, false);
			} else {
				view = inflater.inflate(R.layout.input_profile_editor, parentView, false);
			}
		}
		ImageView imageView = (ImageView) view.findViewById(R.id.profileTypeIcon);
		TextView question = (TextView) view.findViewById(R.id.profileQuestion);
		String profileTitle = profile.getDisplayName();
		String profileValue = profile.getDisplayValue();

		edit = (EditText) view.findViewById(R.id.editContent);

		imageView.setImageDrawable(applicationContext.getResources().getDrawable(profile.getImageResourceId()));
		question.setText(profileTitle);
		edit.setText(profileValue);
		Timer tmr = new Timer();
		tmr.start(200, new Timer.TimerElasped() {
			@Override
			public void elasped(Timer timer, long realElaspedTimeMili) {
				if(edit.requestFocus()) {
					Utils.showSoftKeyboard(edit);
				}
			}
		});
		return view;
	}

	@Override
	public void save(Profile profile) {
		
		// Looks the box up again by id instead of using the field; it is the same widget because
		// the view is cached.
		EditText edit = (EditText) view.findViewById(R.id.editContent);
		profile.setValue(edit.getText().toString());
		Utils.hideSoftKeyboard(edit);
	}
}
