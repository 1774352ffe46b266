/*
 * Base activity for the app's screens. It wraps every content view under a top progress bar and
 * keeps an options menu whose push-registration and location-alert entries are matched and
 * retitled by their text. It also offers helpers that add action-bar buttons, gated by the user's
 * license or by string resources. While resumed, it registers itself with C2DMReceiver so pushed
 * surveys reach surveyNotification as an accept or reject dialog. The static enableDataCollection
 * schedules or cancels the repeating profile-submission alarm from the current user's metering
 * permissions.
 */
package net.welnebex.android.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.c2dm.C2DMessaging;
import com.markupartist.android.widget.ActionBar;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.service.C2DMReceiver;
import net.welnebex.android.service.IPushNotified;
import net.welnebex.android.service.SubmitHyperProfileService;
import net.welnebex.android.ui.embee_pay.R;

public class WelneBexActivity extends DynamicScrollActivity implements
		IPushNotified {
	/**
	 * Set true in onResume and false in onPause, so subclasses can tell whether the screen is in
	 * the foreground.
	 */
	protected boolean isActive;
	private double fix_lat[] = { 27.70404, 40.71435 };
	private double fix_long[] = { 85.31733, -74.00597 };
	private ProgressBar progressbar;

	@Override
	protected void onPause() {
		super.onPause();

		isActive = false;
		// Undoes the registration made in onResume, so the receiver stops pointing at this paused
		// activity.
		C2DMReceiver.setLastActivity(null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The content frame's first child is the wrapper built by setContentViewNProgress, so the
		// background strip sits behind both the progress bar and the screen's layout.
		isActive = true;
		//Global background strip pattern
		((ViewGroup) findViewById(android.R.id.content)).getChildAt(
				0).setBackgroundResource(R.drawable.welnebex_background_strip_repeated);

		C2DMReceiver.setLastActivity(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// GoogleAccountSetup screens get no menu, because returning false here keeps the menu from
		// being shown.
		if (!(this instanceof GoogleAccountSetup)) {
			SharedPreferences preferences = getSharedPreferences(
					"GLOBAL_PREFERENCES_SETTINGS", Context.MODE_PRIVATE);
			String registrationID = null;
			boolean locationAlert = true;
			WelneBex.UM.getCurrentUser();
			if (preferences != null) {
				registrationID = C2DMessaging.getRegistrationId(this);
				locationAlert = preferences.getBoolean(
						"ENABLE_LOCATION_ALERT_PREF_KEY", true);
			}
			// Items are added without ids, so each is found by comparing its title with both texts
			// of its toggle. This re-syncs the titles every time the menu opens, from the stored
			// preference and the current registration id.
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.getTitle().equals(
						getString(R.string.menu_pushnotif_unregister))
						|| item.getTitle().equals(
								getString(R.string.menu_pushnotif_register))) {
					// check for C2DM registration
					if (registrationID != null && !"".equals(registrationID))
					{
						item.setTitle(R.string.menu_pushnotif_unregister);
					} else {
						item.setTitle(R.string.menu_pushnotif_register);
					}
				}

				// Check location alert handling
				if (item.getTitle().equals(
						getString(R.string.enable_location_alert))
						|| item.getTitle().equals(
								getString(R.string.disable_location_alert))) {
					// A missing preference reads as true, matching the default used in
					// onCreateOptionsMenu and onOptionsItemSelected.
					if (locationAlert) {
						item.setTitle(R.string.disable_location_alert);
					} else {

						item.setTitle(getString(R.string.enable_location_alert));

					}

				}
			}
			return true;
		}

		return false;
	}

	@Override
	public void setContentView(int layoutResID) {
		LayoutInflater inflater = this.getLayoutInflater();
		View view = inflater.inflate(layoutResID, null);
		setContentViewNProgress(view);
	}

	@Override
	public void setContentView(View view) {
		setContentViewNProgress(view);
	}

	/**
	 * Inflates progress_at_top, appends the screen's view after its existing children, and keeps a
	 * handle to topProgressBar. Both setContentView overloads route here, so progressbar is only
	 * non-null after one of them has run.
	 */
	private void setContentViewNProgress(View view) {
		ViewGroup grpView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.progress_at_top, null);
		progressbar = (ProgressBar) grpView
				.findViewById(R.id.topProgressBar);

		grpView.addView(view);
		super.setContentView(grpView);
	}

	/**
	 * Requires setContentView to have been called first. A null or empty message shows the bar
	 * without a toast. Hiding uses GONE, so the bar takes no space while idle.
	 */
	public void showTaskRunningProgress(boolean show, String progressMessage) {
		if (show) {
			progressbar.setVisibility(View.VISIBLE);
			if (progressMessage != null && !"".equals(progressMessage))
				Toast.makeText(this, progressMessage, Toast.LENGTH_SHORT)
						.show();
		} else
			progressbar.setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = false;

		// Same exclusion as onPrepareOptionsMenu, and res stays false so no menu is created.
		if (!(this instanceof GoogleAccountSetup)) {
			SharedPreferences preferences = getSharedPreferences(
					"GLOBAL_PREFERENCES_SETTINGS", Context.MODE_PRIVATE);
			WelneBex.UM.getCurrentUser();

			// Adding dynamic options
			if (preferences != null) {
				String registrationID = C2DMessaging
						.getRegistrationId(WelneBexActivity.this);
				boolean locationAlert = preferences.getBoolean(
						"ENABLE_LOCATION_ALERT_PREF_KEY", true);

				// An empty registration id counts as unregistered, the same test that
				// onPrepareOptionsMenu applies.
				if (registrationID != null && !"".equals(registrationID)) {
					menu.add(R.string.menu_pushnotif_unregister);
				} else {
					menu.add(R.string.menu_pushnotif_register);
				}

				// Each title names the action a tap will perform, so with alerts on (the default)
				// the entry offers to disable them.
				if (locationAlert) {
					menu.add(getString(R.string.disable_location_alert));

				} else {
					menu.add(getString(R.string.enable_location_alert));
				}
			}

			res = super.onCreateOptionsMenu(menu);
		}
		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are dispatched by title text because they carry no ids. Every path returns true,
		// including titles that match none of the branches.
		if (item.getTitle().toString()
				.equals(getString(R.string.menu_pushnotif_register))) {
			C2DMessaging.register(this,
					"push-sender@mail.example");
		} else if (item.getTitle().toString()
				.equals(getString(R.string.menu_pushnotif_unregister))) {
			C2DMessaging.unregister(this);
		}

		// Handling Location Alert
		else if (item.getTitle()
				.equals(getString(R.string.enable_location_alert))
				|| item.getTitle().equals(
						getString(R.string.disable_location_alert))) {
			SharedPreferences preferences = getSharedPreferences(
					"GLOBAL_PREFERENCES_SETTINGS", Context.MODE_PRIVATE);

			// Getting the current status of the alert
			boolean locationAlert = preferences.getBoolean(
					"ENABLE_LOCATION_ALERT_PREF_KEY", true);

			// Toggle the current status
			if (locationAlert == true)
				locationAlert = false;
			else
				locationAlert = true;
			// commit() writes synchronously, so the toggled value is stored before the alarm calls
			// below run.
			SharedPreferences.Editor edt = preferences.edit();
			edt.putBoolean("ENABLE_LOCATION_ALERT_PREF_KEY",
					locationAlert);
			edt.commit();

			// set the action and main activity accordingly
			if (locationAlert) {
				LocationAlert.setAlramForFetchingLocationAlert(
						WelneBexActivity.this, true);
			} else {
				// Turning alerts off passes false both to the fetching alarm and to
				// enableLocationAlert for SURVEY_LOCATION_ALERT. Turning them on only calls the
				// alarm setup with true.
				LocationAlert.setAlramForFetchingLocationAlert(
						WelneBexActivity.this, false);
				LocationAlert.enableLocationAlert(WelneBexActivity.this,
						locationAlert, "SURVEY_LOCATION_ALERT");
			}

			if (locationAlert)
				item.setTitle(R.string.disable_location_alert);
			else
				item.setTitle(R.string.enable_location_alert);
		} else if (item.getTitle().equals(
				getString(R.string.data_collection))) {
			Intent optin = new Intent(WelneBexActivity.this,
					DataCollectOptIn.class);
			startActivity(optin);
		}

		return true;
	}

	/**
	 * Builds a bit mask for SubmitHyperProfileService. App and net metering bits are set only when
	 * the user allows app metering and the license permits it; otherwise the mask stays 0. A null
	 * current user leaves every alarm untouched.
	 */
	public static void enableDataCollection(Context context) {
		User currentUser = WelneBex.UM.getCurrentUser();
		if (currentUser != null) {
			int submit = 0;
			if (currentUser.isAllowAppMetering()
					&& currentUser.getLicense().isApplicationMetering()) {
				Log.i("OnBootReceive", "inside allow condition");
				submit |= SubmitHyperProfileService.getSubmitAppMeteringEnum();
				submit |= SubmitHyperProfileService.getSubmitNetMeteringEnum();
				// The net usage alarm follows the same permission test, being set here and
				// cancelled in the else branch.
				NetCounterModel.setNetUsageAlram(context);
			} else {
				Log.i("OnBootReceive", "inside not allow condition");
				NetCounterModel.cancleNetUsageAlram(context);
			}

			// Submit hyper profile info
			Intent sendAppMeteringIntent = new Intent(context,
					SubmitHyperProfileService.class);
			sendAppMeteringIntent
					.putExtra(
							"SubmitHyperProfileService_EXTRA_SUBMIT_ENUM",
							submit);

			// repeat at the user's passive update frequency
			PendingIntent repeating = PendingIntent.getService(context, 1,
					sendAppMeteringIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Request code 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call.
			// Because of that, cancel() matches an alarm set earlier, and a new mask replaces the
			// old extra.
			AlarmManager alarms = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			if (submit == 0)
				alarms.cancel(repeating);
			else {
				long lastSubmittedOn = SubmitHyperProfileService
						.lastSubmittedOn(context);
				// Multiplying by 1000 gives milliseconds. For example, a frequency of 3600 gives
				// an interval of 3,600,000, so the first run comes one hour after the last
				// submission and then roughly hourly, since inexact alarms may be batched.
				long interval = (currentUser
						.getPassiveUpdateFrequency() * 1000);
				long nextSubmit = lastSubmittedOn + interval;

				alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP,
						nextSubmit,
						interval,
						repeating);
			}
		}
	}

	@Override
	public void surveyNotification(String message, String notificationTitle,
			final Survey survey) {
		// The Rewards screen skips the bounce. Any view missing along the lookup chain throws,
		// which is only logged, so the dialog below still appears.
		if (!(this instanceof Rewards)) {
			try {
				ActionBar actionbar = (ActionBar) this
						.findViewById(R.id.actionbar);
				LinearLayout action_view = (LinearLayout) actionbar
						.findViewById(R.id.actionbar_actions);
				LinearLayout actionbaritem_holder = (LinearLayout) action_view
						.findViewById(R.id.actionbar_item_holder);
				ImageButton actionbar_item = (ImageButton) actionbaritem_holder
						.findViewById(R.id.actionbar_item);
				Animation zoom = AnimationUtils.loadAnimation(this,
						R.anim.rewards_actionbar_bounce);
				actionbar_item.startAnimation(zoom);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(notificationTitle);
		alert.setMessage(message);
		alert.setIcon(R.drawable.logo);
		alert.setNegativeButton(R.string.pushnotif_newsurvey_reject, null);
		// The reject button has no listener and only dismisses the dialog. Accept opens Surveys
		// with the location-alert flag and the pushed survey's id.
		alert.setPositiveButton(R.string.pushnotif_newsurvey_accept,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Surveys finds the pushed survey by its id and opens it in TakeSurvey
						Intent intent = new Intent(WelneBexActivity.this,
								Surveys.class);
						intent.putExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, true);
						intent.putExtra(Surveys.EXTRA_SURVEY_ID,
								survey.getSurveyID());
						startActivity(intent);
					}

				});
		alert.show();

	}

	/**
	 * Empty hook invoked by RefreshAction, so a screen that adds the refresh button overrides this
	 * to reload its data.
	 */
	protected void refresh() {

	}

	/**
	 * Empty hook that subclasses may override.
	 */
	protected void onLocalizeActionPerformed() {

	}

	protected void setHomeAction(ActionBar actionbar) {
		actionbar.setHomeAction(new HomeAction(this));
	}

	protected void addBadgesButton(ActionBar actionbar) {
		actionbar.addAction(new ActionBar.IntentAction(this, new Intent(this,
				Badges.class), R.drawable.badge));
	}

	protected void addInviteButton(ActionBar actionbar) {
		actionbar.addAction(new ActionBar.IntentAction(this, new Intent(this,
				InviteFriends.class), R.drawable.invite_friend_action));
	}

	/**
	 * The flag is read by resource name through ResourceFinder and must equal "true" exactly,
	 * case-sensitive, unlike the store-locator check. The user also needs a license with rewards
	 * enabled.
	 */
	protected void addRewardsButton(ActionBar actionbar) {
		User currentUser = WelneBex.UM.getCurrentUser();
		String strAddRewards = getString(ResourceFinder.getResourceId(this,
				R.string.class, "reward_icon_in_appbar"));

		if ("true".equals(strAddRewards)
				&& (currentUser != null && currentUser.getLicense() != null)
				&& currentUser.getLicense().isRewards()) {
			actionbar.addAction(new ActionBar.IntentAction(this, new Intent(
					this, Rewards.class), R.drawable.reward));
		}
	}

	protected void addLocalizationButton(ActionBar actionbar) {
		User currentUser = WelneBex.UM.getCurrentUser();

		// Shown only when the user's license enables hyper-local surveys. A null user or license
		// hides the button.
		if (currentUser != null && currentUser.getLicense() != null
				&& currentUser.getLicense().isHyperLocalSurveys()) {
			actionbar.addAction(new LocalizeAction(this, R.drawable.map));
		}
	}

	protected void addRefreshButton(ActionBar actionbar) {
		actionbar.addAction(new RefreshAction(this, R.drawable.refreshbtn));
	}

	protected void addShopButton(ActionBar actionbar) {
		String shopUrl = getString(ResourceFinder.getResourceId(this,
				R.string.class, "shop_url"));

		// An empty shop_url hides the button. ShopAction reads the URL again at tap time rather
		// than storing it.
		if (!"".equals(shopUrl)) {
			actionbar.addAction(new ShopAction(this));
		}
	}

	protected void addStoreLocatorButton(ActionBar actionbar) {
		String showStoreLocator = getString(ResourceFinder.getResourceId(this,
				R.string.class, "show_store_locator_icon"));

		// Compared case-insensitively, so "TRUE" or "True" also shows the button.
		if ("true".equalsIgnoreCase(showStoreLocator)) {
			actionbar.addAction(new StoreLocatorAction(this));
		}
	}

	public class StoreLocatorAction extends WelneBexAction {
		public StoreLocatorAction(Object tag) {
			super(tag, R.drawable.google_map_icon);
		}

		@Override
		public void performAction(View view) {
			Intent intent = new Intent(WelneBexActivity.this,
					StoreLocator.class);
			WelneBexActivity.this.startActivity(intent);
		}
	}

	public class LocalizeAction extends ActionBar.AbstractAction {
		/**
		 * Starts activities through this stored context instead of the enclosing activity.
		 */
		private Context mContext;

		public LocalizeAction(Context ctx, int resId) {
			super(resId);
			mContext = ctx;
		}

		@Override
		public void performAction(View view) {
			try {
				Intent intent = new Intent();
				intent.setClass(mContext, Surveys.class);

				intent.putExtra(Surveys.SURVEYS_ARE_LOCALIZED, true);
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(mContext,
						mContext.getText(R.string.actionbar_activity_not_found),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public class ShopAction extends WelneBexAction {
		public ShopAction(Object tag) {
			super(tag, R.drawable.shop_icon);
		}

		@Override
		public void performAction(View view) {
			Intent intent = new Intent(WelneBexActivity.this,
					WebViewActivity.class);
			String shopUrl = getString(ResourceFinder.getResourceId(
					WelneBexActivity.this, R.string.class, "shop_url"));
			intent.putExtra(WebViewActivity.EXTRA_URL, shopUrl);
			WelneBexActivity.this.startActivity(intent);
		}
	}

	public class RefreshAction extends WelneBexAction {
		public RefreshAction(Object tag, int resId) {
			super(tag, resId);
		}

		@Override
		public void performAction(View view) {
			// Delegates to the enclosing instance's refresh hook, which does nothing unless the
			// subclass overrides it.
			WelneBexActivity.this.refresh();
		}
	}

	// is also the logo image
	public static class HomeAction extends WelneBexAction {

		/**
		 * Static, unlike the other actions, because it never touches the enclosing activity, which
		 * lets setHomeAction build it from any context.
		 */
		public HomeAction(Object tag) {
			super(tag, R.drawable.logo);
		}

		@Override
		public void performAction(View view) {
			// Irrelevant preconfigured icon, to do nothing
		}
	}

	private View getTopParent(View v) {
		if (v.getParent() == null
				|| v.getParent().getClass().getName().equals("android.view.ViewRoot")) {
			return v;
		}
		return getTopParent((View) v.getParent());
	}
}
