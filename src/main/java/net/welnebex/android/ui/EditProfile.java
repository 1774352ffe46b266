/*
 * Walks the user through a list of profiles one editor screen at a time, then submits the whole
 * list in one background task. onCreate reads the list from the WelneBex parameter store, using
 * the key in the intent extras, and shows the first entry. The Next action saves the current
 * editor into its profile and then either advances or starts the submit. The Back key and the back
 * action step back one entry. currentProfileIndex and currentEditor are set together, only in
 * showUIForProfile. onPause writes the list back to the store, or removes it when finishing, and a
 * successful submit ends the activity with RESULT_OK.
 */
package net.welnebex.android.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import net.welnebex.ResourceFinder;
import net.welnebex.android.Constants;
import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.service.SubmitProfileAsyncTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.android.ui.profile.CommentProfile;
import net.welnebex.android.ui.profile.DateProfile;
import net.welnebex.android.ui.profile.IProfileEditor;
import net.welnebex.android.ui.profile.InputProfile;
import net.welnebex.android.ui.profile.MultiSelectProfile;
import net.welnebex.android.ui.profile.NotSupportedProfile;
import net.welnebex.android.ui.profile.NumericProfile;
import net.welnebex.android.ui.profile.OfflineSurveysProfile;
import net.welnebex.android.ui.profile.SelectOneProfile;

/** Steps through the passed profiles one at a time and submits them after the last one.
 */
public class EditProfile extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void> {
	// Members
	private List<Profile> profiles;
	/**
	 * Non-null only while a submit is pending; save() checks it to avoid starting a second task,
	 * and asyncTaskCompleted and onDestroy clear it.
	 */
	private SubmitProfileAsyncTask asyncTask;
	/**
	 * Index into profiles of the entry on screen; it changes only in showUIForProfile, after the
	 * range check passes.
	 */
	private int currentProfileIndex = 0;
	private ViewGroup editingUIContainer;
	/**
	 * Editor for the entry at currentProfileIndex; it stays null when the list is empty, which
	 * onNextButton checks before touching profiles.
	 */
	private IProfileEditor currentEditor;
	/**
	 * Keyed by profile type, so a later profile of the same type replaces the earlier editor
	 * stored under that key.
	 */
	private HashMap<Integer, IProfileEditor> profileUIMap =
		new HashMap<Integer, IProfileEditor>();
	private ActionBar actionBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get whatever they passed us
        String key = getIntent().getExtras().getString(Constants.PROFILES_INTENT_PARAM_KEY);
        // The extra holds only a key. The list itself lives in the WelneBex parameter store,
        // and onPause writes it back under the same key.
        profiles = (List<Profile>) WelneBex.getIntentParameter(key);
        
		setContentView(R.layout.edit_profile);
		ImageButton infoIcon = (ImageButton) findViewById(R.id.infoimage);
		infoIcon.setImageResource(R.drawable.logo);
		TextView companyNameText = (TextView) findViewById(R.id.ssdotcom);
		companyNameText.setText(ResourceFinder.getResourceId(this, R.string.class, "companyName"));
		
		editingUIContainer = (ViewGroup) findViewById(R.id.editContainer);
		
		// Setup the actionbar
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		// The home action gets a null tag because ProfileBackAction is an inner class and reaches
		// the activity's index and methods directly.
		actionBar.setHomeAction( new ProfileBackAction(null) );
		actionBar.addAction(new WelneBexAction(this, R.drawable.next_arrow) {
			@Override
			public void performAction(View view) {
				// The first constructor argument above, this activity, is stored as the tag, so
				// the cast gets the activity back.
				EditProfile profileActivity = (EditProfile) this.getTag();
					
				profileActivity.onNextButton();
			}
	    });
		
		// With an empty list, showUIForProfile returns at its range check, so no title is set and
		// no editor is added.
		showUIForProfile(currentProfileIndex);
	}
	
	/** Starts the background task to save the profiles. */
	private void save() {
		// While a task is pending, another Next on the last entry does nothing until
		// asyncTaskCompleted clears the field.
		if ( asyncTask == null ) {
			asyncTask = new SubmitProfileAsyncTask(this, this);
			// Copies the activity's current isActive flag into the task; onResume and onPause copy
			// it again later.
			asyncTask.setIsActive(isActive);
			// The whole list is submitted, including edits saved into entries on earlier screens.
			asyncTask.execute(profiles);
		}
	}
	
	/** Fires when the Next button is hit. */
	private void onNextButton() {
		// An empty list shows no editor, so there is nothing to save or submit.
		if (currentEditor == null) {
			return;
		}
		// Grab the current profile
		Profile currentProfile = this.profiles.get(currentProfileIndex);
		// Tell the editor to save the data behind it
		currentEditor.save(currentProfile);
		// Determine if we should move next or submit
		if (isLast()) {
			// Only the last entry triggers the submit; with three profiles, Next on index 0 or 1
			// advances and Next on index 2 submits.
			save();
		} else {
			showUIForProfile(currentProfileIndex + 1);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancels a submit still pending and drops the reference, so no task outlives the activity
		// through this field.
		if ( asyncTask != null ) {
			asyncTask.cancelTask();
			asyncTask = null;
		}
	}
	
	/** Loads the Editor UI for the specified profile index
	 * 
	 * @param newProfileIndex
	 */
	private void showUIForProfile(int newProfileIndex) {
		// Both directions are guarded here: Back from index 0 and Next past the end are ignored,
		// and an empty list never gets an editor.
		if ( newProfileIndex < 0 || newProfileIndex >= profiles.size() ) {
			return;
		}
		
		// Show the header
		actionBar.setTitle( String.format(getString(R.string.profile_progress_format), newProfileIndex + 1, profiles.size() ) );
		
		// Pick an editor for the profile type.
		Profile profile = profiles.get(newProfileIndex);
		IProfileEditor profileEditor = null;
		
		// Types are checked one at a time; several text-like types share InputProfile, and any
		// type not listed gets NotSupportedProfile.
		if ( profile.getType() == Profile.PROFILE_TYPE_INPUT ) {
			profileEditor = new InputProfile();
		} else if ( profile.getType() == Profile.PROFILE_TYPE_DATE ) {
			profileEditor = new DateProfile();
		} else if ( profile.getType() == Profile.PROFILE_TYPE_SELECTONE ) {
			profileEditor = new SelectOneProfile();
		} else if ( profile.getType() == Profile.PROFILE_TYPE_SINGLE_LINE_TEXT_ ) {
			profileEditor = new InputProfile();
		} else if ( profile.getType() == Profile.PROFILE_TYPE_HARDCODE_FNAME ) {
			profileEditor = new InputProfile();
		} else if ( profile.getType() == Profile.PROFILE_TYPE_HARDCODE_LNAME ) {
			profileEditor = new InputProfile();
		} else if ( profile.getType() == Profile.PROFILE_TYPE_HARDCODE_EMAIL ) {
			profileEditor = new InputProfile();
		} else if ( profile.getType() == Profile.PROFILE_TYPE_MULTI_LINE_TEXT ) {
			profileEditor = new CommentProfile();
		} else if ( profile.getType() == Profile.PROFILE_TYPE_MULTI_SELECT ) {
			profileEditor = new MultiSelectProfile();
		} else if ( profile.getType() == Profile.PROFILE_TYPE_CA_ZIPCODE ) {
			profileEditor = new InputProfile();
		} else if ( profile.getType() == Profile.PROFILE_TYPE_NUMERIC ) {
			profileEditor = new NumericProfile();
		} else if ( profile.getType() == Profile.PROFILE_TYPE_HARDCODE_OFFLINE_SURVEYS ) {
			profileEditor = new OfflineSurveysProfile();
		} else {
			profileEditor = new NotSupportedProfile();
		}
		
		// The long type is cast to int to fit the Integer key.
		profileUIMap.put( (int)profile.getType(), profileEditor);
		
		// The editor builds its view for this profile, given the container and this activity as
		// arguments.
		View editingUI = profileEditor.load(this.editingUIContainer, this, profile);
		
		// A different view already in the container is removed first; if load returned the view
		// already shown, it stays in place instead of being removed and added again.
		if ( this.editingUIContainer.getChildCount() > 0 &&
			 !this.editingUIContainer.getChildAt(0).equals(editingUI) ) {
			this.editingUIContainer.removeAllViews();
		}
		
		if ( this.editingUIContainer.getChildCount() == 0 ) {
			this.editingUIContainer.addView(editingUI);
		}
		
		// Set only after the view is in place, so an index rejected by the range check leaves the
		// previous editor and index unchanged.
		currentEditor = profileEditor;
		currentProfileIndex = newProfileIndex;
	}
	
	/** Determines if the current profile index is the first one.
	 */
	private boolean isFirst() {
		return currentProfileIndex == 0;
	}
	
	/** Determines if the current profile index is the last one.
	 */
	private boolean isLast() {
		// With an empty list this compares against -1, which index 0 never equals, so isLast
		// returns false.
		return currentProfileIndex == profiles.size() - 1;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false; 
		// Only the first press counts (repeat count 0), so holding Back does not rewind several
		// screens; on the first entry Back falls to the default handling.
		if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && !isFirst() ) {
			showUIForProfile(currentProfileIndex - 1);
			// Returning true marks the key as handled, so the default Back handling does not run.
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}

	@SuppressWarnings("unused")
	private boolean isSupported(long profileType) {
		return profileType == Profile.PROFILE_TYPE_DATE ||
	 			profileType == Profile.PROFILE_TYPE_INPUT || 
	 			profileType == Profile.PROFILE_TYPE_SELECTONE ||
	 			profileType == Profile.PROFILE_TYPE_SINGLE_LINE_TEXT_ ||
	 			profileType == Profile.PROFILE_TYPE_MULTI_LINE_TEXT ||
	 			profileType == Profile.PROFILE_TYPE_MULTI_SELECT ||
	 			profileType == Profile.PROFILE_TYPE_CA_ZIPCODE;
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
		// Copies the activity's isActive flag into the task again after resuming.
		if ( asyncTask != null ) {
			asyncTask.setIsActive(isActive);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if ( asyncTask != null ) {
			asyncTask.setIsActive(isActive);
		}
		
		// The same key that onCreate read; the list, now holding any edits saved into it, is
		// written back under it.
		String key = getIntent().getExtras().getString(Constants.PROFILES_INTENT_PARAM_KEY);
		Assert.assertEquals(false, Utils.stringIsNullOrEmpty(key) );
		if ( !Utils.stringIsNullOrEmpty(key) ) {
			// While the activity may come back, the edited list is kept in the store for onCreate
			// to read again; when finishing, the entry is removed.
			if ( !isFinishing() ) {
				WelneBex.setIntentParameter(key, this.profiles);
			} else {
				WelneBex.removeIntentParameter(key);
			}
		}
	}

	@Override
	public void asyncTaskCompleted(Object sender, Void result, boolean hadError) {
		// On error the activity stays open on the current entry, and clearing asyncTask below lets
		// Next on the last entry submit again.
		if ( !hadError ) {
			// We're done here
			setResult(RESULT_OK);
			finish();
		}
		
		asyncTask = null;
	}
	
	public class ProfileBackAction extends WelneBexAction {
		public ProfileBackAction(Object tag) {
			super(tag, R.drawable.prev_arrow);
		}

		@Override
		public void performAction(View view) {
			// On the first entry the back action closes the activity instead of stepping back,
			// unlike the Back key, which then falls to the default handling.
			if ( !isFirst() ) {
				showUIForProfile(currentProfileIndex - 1);
			} else {
				finish();
			}
		}
	}
}
