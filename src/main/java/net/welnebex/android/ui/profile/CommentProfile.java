/*
 * Lets the user edit a profile's value as free text in a comment box. load inflates the layout
 * once, fills in the icon, the question and the current display value, and after a 200 ms timer
 * focuses the box and brings up the soft keyboard. save copies the typed text back into the
 * profile's value and hides the keyboard.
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

public class CommentProfile implements IProfileEditor {

	/**
	 * Inflated on the first load and then reused, so the profile passed first decides between the
	 * RTL and LTR layout. save reads from this view, so load must run before save.
	 */
	private View view;

	public CommentProfile() {
	}
	
	@Override
	public View load(ViewGroup parentView, Context appContext, Profile profile) {
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(appContext);
			if (profile.isLangRTL()) {
				view = inflater.inflate(R.layout.profile_comment_rtl, parentView, false);
			} else {
				view = inflater.inflate(R.layout.profile_comment, parentView, false);
			}
		}
		ImageView imageView = (ImageView) view.findViewById(R.id.mlprofileTypeIcon);
		imageView.setImageDrawable(appContext.getResources().getDrawable(profile.getImageResourceId()));
		TextView instruction = (TextView) view.findViewById(R.id.mlprofileQuestion);
		String profileTitle = profile.getDisplayName();
		String profileValue = profile.getDisplayValue();
		instruction.setText(profileTitle);
		final EditText text = (EditText) view.findViewById(R.id.mlcommentEdit);
		text.setText(profileValue);
		// The focus request waits 200 ms, and the keyboard is shown only when requestFocus
		// succeeds.
		Timer tmr = new Timer();
		tmr.start(200, new Timer.TimerElasped() {
			@Override
			public void elasped(Timer timer, long realElaspedTimeMili) {
				if(text.requestFocus()) {
					Utils.showSoftKeyboard(text);
				}
			}
		});
		return view;
	}

	@Override
	public void save(Profile profile) {
		EditText text = (EditText) view.findViewById(R.id.mlcommentEdit);
		profile.setValue(text.getText().toString());
		Utils.hideSoftKeyboard(text);
	}
	
	/**
	 * This editor always asks its host for a scrolling container.
	 */
	public boolean needsScrollingContainer() {
		return true;
	}
}
