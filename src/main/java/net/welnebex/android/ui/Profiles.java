/*
 * Builds the profile list fresh from two sources each time it is shown: the logged-in user's saved
 * fields and a list of server questions fetched by a GetProfilesTask. At most one fetch runs at a
 * time, and its field is cleared when it reports back. Taps on a row are handled by row type: the
 * language row opens a picker, the log-out row ends the session, and the metering row flips a
 * switch. Any other row is handed to EditProfile through WelneBex's parameter store and remembered
 * in editedProfile, so onActivityResult can copy a changed value back into the user before saving
 * and reloading.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Constants;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetProfilesTask;
import net.welnebex.android.service.SubmitResponseInQue;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.embee_pay.R;

/**
 * The profile tab: the member's own details (name, e-mail, language), the profile questions the
 * server holds, the offline surveys, the app metering switch and logging out. A question row opens
 * EditProfile; a saved profile refreshes the list.
 */
public class Profiles extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<Profile>> {

	/**
	 * Request codes that let onActivityResult tell an EditProfile return apart from a
	 * SelectLanguage return.
	 */
	public static final int EDIT_PROFILE_REQUEST = 1;
	public static final int SELECT_LANGUAGE_REQUEST = 2;

	/**
	 * Null while no fetch is running; while it is set, refresh starts nothing new.
	 */
	private GetProfilesTask profilesTask;
	private ListView listView;
	/**
	 * Starts empty, so the first showProfiles lists only the built-in rows. After a fetch fails,
	 * it keeps the questions from the last successful fetch.
	 */
	private List<Profile> serverProfiles = new ArrayList<Profile>();
	/**
	 * The row last sent to EditProfile; onActivityResult reads its type and value.
	 */
	private Profile editedProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profiles);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		addRefreshButton(actionBar);
		actionBar.setTitle(R.string.profile);

		listView = (ListView) findViewById(R.id.lstAccount);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onProfileClicked((Profile) parent.getAdapter().getItem(position));
			}
		});
		// The local rows appear at once, and refresh then adds the server questions when its task
		// completes.
		showProfiles();

		refresh();
	}

	@Override
	protected void refresh() {
		if (profilesTask == null) {
			profilesTask = new GetProfilesTask(this, this);
			profilesTask.setIsActive(true);
			profilesTask.execute(WelneBex.UM.getCurrentUser());
		}
	}

	@Override
	public void asyncTaskCompleted(Object sender, List<Profile> result, boolean hadError) {
		// Results from any task other than the one still tracked are ignored. An error or a null
		// list leaves the shown questions as they were.
		if (sender == profilesTask) {
			if (!hadError && result != null) {
				serverProfiles = result;
				showProfiles();
			}
			profilesTask = null;
		}
	}

	private static Profile builtIn(long type, String name, String value) {
		Profile profile = new Profile();
		// The type doubles as the id that postProfile sends for the member's own fields.
		profile.setId(type);
		profile.setType(type);
		profile.setName(name);
		profile.setValue(value);
		return profile;
	}

	/** The member's own rows, then the server's questions, then the app's settings. */
	private void showProfiles() {
		User user = WelneBex.UM.getCurrentUser();
		List<Profile> rows = new ArrayList<Profile>();
		rows.add(builtIn(Profile.PROFILE_TYPE_HARDCODE_FNAME, getString(R.string.profile_first_name), user.getFirstName()));
		rows.add(builtIn(Profile.PROFILE_TYPE_HARDCODE_LNAME, getString(R.string.profile_last_name), user.getLastName()));
		rows.add(builtIn(Profile.PROFILE_TYPE_HARDCODE_EMAIL, getString(R.string.profile_email), user.getEmail()));
		rows.add(builtIn(Profile.PROFILE_TYPE_HARDCODE_LANGUAGE, "Language", user.getDefaultLanguage().getLanguage()));
		rows.addAll(serverProfiles);

		// For example, 3 offline surveys puts 3 into the pending_offline_surveys format, while 0
		// shows the no_pending text instead.
		int offline = SubmitResponseInQue.getOfflineSurveysCount(this);
		rows.add(builtIn(Profile.PROFILE_TYPE_HARDCODE_OFFLINE_SURVEYS, "Offline surveys", offline > 0
				? String.format(getString(R.string.pending_offline_surveys), offline)
				: getString(R.string.no_pending_offline_surveys)));
		// The metering row is added only when the user's license allows application metering;
		// otherwise it is left out.
		if (user.getLicense() != null && user.getLicense().isApplicationMetering()) {
			Profile metering = builtIn(Profile.PROFILE_TYPE_HARDCODE_APP_METERING,
					getString(R.string.data_collection), null);
			metering.setOn(user.isAllowAppMetering());
			rows.add(metering);
		}
		rows.add(builtIn(Profile.PROFILE_TYPE_HARDCODE_LOGOUT, "Log out", null));

		ProfileListViewAdapter adapter = new ProfileListViewAdapter(this);
		adapter.setItems(rows);
		// A new adapter is set on every rebuild, so each call replaces the whole list.
		listView.setAdapter(adapter);
	}

	private void onProfileClicked(Profile profile) {
		long type = profile.getType();
		if (type == Profile.PROFILE_TYPE_HARDCODE_LANGUAGE) {
			Intent intent = new Intent(this, SelectLanguage.class);
			intent.putExtra(SelectLanguage.EXTRA_ALLOW_GOING_BACK, true);
			startActivityForResult(intent, SELECT_LANGUAGE_REQUEST);
		} else if (type == Profile.PROFILE_TYPE_HARDCODE_LOGOUT) {
			WelneBex.UM.logout();
			startActivity(new Intent(this, Login.class));
			// In the Home tab the tab host goes too.
			if (getParent() != null) {
				getParent().finish();
			}
			finish();
		} else if (type == Profile.PROFILE_TYPE_HARDCODE_APP_METERING) {
			// Tapping the row flips the state the row was built with.
			setAppMetering(!profile.isOn());
		} else {
			editedProfile = profile;
			List<Profile> profiles = new ArrayList<Profile>();
			profiles.add(profile);
			Intent intent = new Intent(this, EditProfile.class);
			// Only the generated key travels in the intent; the single-item list itself stays in
			// the in-process store.
			intent.putExtra(Constants.PROFILES_INTENT_PARAM_KEY, WelneBex.setIntentParameter(profiles));
			startActivityForResult(intent, EDIT_PROFILE_REQUEST);
		}
	}

	private void setAppMetering(boolean on) {
		User user = WelneBex.UM.getCurrentUser();
		user.setAllowAppMetering(on);
		user.setAllowNetMetering(on);
		User.saveForContext(user, this);
		// The switch sets app and net metering to the same value. The user is saved before
		// enableDataCollection runs, and showProfiles then redraws the switch in its new state.
		enableDataCollection(this);
		showProfiles();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == EDIT_PROFILE_REQUEST) {
				User user = WelneBex.UM.getCurrentUser();
				// Falls back to 0 when no row was recorded. A server question matches none of the
				// branches, so the user is saved unchanged and refresh reloads the questions.
				long type = editedProfile != null ? editedProfile.getType() : 0;
				if (type == Profile.PROFILE_TYPE_HARDCODE_FNAME) {
					// Reads the value from editedProfile, the same object placed in the parameter
					// store for EditProfile, so a change made to that object there shows up here.
					user.setFirstName(editedProfile.getValue());
				} else if (type == Profile.PROFILE_TYPE_HARDCODE_LNAME) {
					user.setLastName(editedProfile.getValue());
				} else if (type == Profile.PROFILE_TYPE_HARDCODE_EMAIL) {
					user.setEmail(editedProfile.getValue());
				}
				User.saveForContext(user, this);
				refresh();
			} else if (requestCode == SELECT_LANGUAGE_REQUEST) {
				showProfiles();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a fetch that is still running and forgets it.
		if (profilesTask != null) {
			profilesTask.cancelTask();
			profilesTask = null;
		}
	}

	public class ProfileListViewAdapter extends ListViewBaseAdapter<Profile> {
		public ProfileListViewAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Profile profile = getItem(position);
			ViewHolder holder;
			// Rows use different layouts, so a recycled view is reused only when the profile
			// accepts the layout identified by the view's id; otherwise a new one is inflated.
			if (convertView == null || profile.needToChangeItemLayout(convertView.getId())) {
				convertView = inflater.inflate(profile.getListItemLayout(), parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.profileIcon);
				holder.text = (TextView) convertView.findViewById(R.id.profileHeader);
				holder.text2 = (TextView) convertView.findViewById(R.id.profileSubtitle);
				holder.image2 = (ImageView) convertView.findViewById(R.id.profileEditIcon);
				holder.toggleButton = (ToggleButton) convertView.findViewById(R.id.toggleButton);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			boolean isSwitch = profile.getType() == Profile.PROFILE_TYPE_HARDCODE_APP_METERING;
			holder.image.setImageResource(profile.getImageResourceId());
			holder.text.setText(profile.getDisplayName());
			holder.text2.setText(profile.getDisplayValue());
			// Rows built with a null value, such as the switch and log-out rows, show no subtitle.
			holder.text2.setVisibility(profile.getValue() == null ? View.GONE : View.VISIBLE);
			holder.image2.setVisibility(isSwitch || profile.getType() == Profile.PROFILE_TYPE_HARDCODE_LOGOUT
					? View.GONE : View.VISIBLE);
			// The old listener is removed before setChecked. Otherwise, setting the state on a
			// recycled toggle would call setAppMetering, which saves the user and rebuilds the
			// list.
			holder.toggleButton.setOnCheckedChangeListener(null);
			holder.toggleButton.setVisibility(isSwitch ? View.VISIBLE : View.GONE);
			holder.toggleButton.setChecked(profile.isOn());
			if (isSwitch) {
				holder.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						setAppMetering(isChecked);
					}
				});
			}
			return convertView;
		}
	}
}
