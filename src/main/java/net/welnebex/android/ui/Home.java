/*
 * Hosts the logged-in main screen as an activity group whose TabHost runs one child activity per
 * tab, with the tabs picked from the user's license. onCreate wires up the tab host and scroll
 * arrows, then starts a license fetch, push registration and the queued-response upload.
 * asyncTaskCompleted stores the license, sets location alerts, may ask for a default language, and
 * builds the tabs through showTabs. Prompts run either at once or, after the language screen
 * returns, from onActivityResult. onResume and onPause forward the lifecycle to the child
 * activities, toggle isActive, attach or detach the user property listener and switch the update
 * policy.
 */
package net.welnebex.android.ui;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.c2dm.C2DMessaging;

import net.welnebex.ResourceFinder;
import net.welnebex.android.DeviceRegistrar;
import net.welnebex.android.WelneBex;
import net.welnebex.android.model.INotifyPropertyChangedCallback;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.WelneBexLicense;
import net.welnebex.android.model.User;
import net.welnebex.android.model.UserUpdatedListner;
import net.welnebex.android.netcounter.NetCounterApplication;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.service.GetLicenseInfo;
import net.welnebex.android.service.SubmitResponseInQue;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.diary.Diary;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.android.ui.forum.Forums;
import net.welnebex.android.ui.widgets.HScrollWithArrow;

public class Home extends ActivityGroup implements TabHost.OnTabChangeListener,
		INotifyPropertyChangedCallback, UserUpdatedListner,
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<WelneBexLicense>{
	
	public static final String IDEASCALE_URL_DUMMY = "GET_IDEASCALE_URL_FROM_USER";
	
	private static final String PREFS_UPD_PROFILE_REQUESTED = "HOME_PREFS_UPD_PROFILE_REQUESTED";

	public static final String PREFS_OPTIN_SHOWN = "HOME_PREFS_OPTIN_SHOWN";
	
	
	
	/**
	 * Request code that marks the language screen's result, so onActivityResult knows to start the
	 * prompts.
	 */
	private final int START_LANG_CODE = 1;//activity result request code

	private LocalActivityManager activityManager;
	private TabHost tabHost;
	private HScrollWithArrow tabScrollView;
	
	private View scrollLeftArrow, scrollRightArrow;
	/**
	 * Indicator views returned by setupTab; TAB_PROFILE is kept so its icon can be swapped later,
	 * and stays null when the license has no profile tab.
	 */
	private View TAB_SURVEYS, TAB_PROFILE, TAB_COMMUNITY, TAB_FORUMS,
			TAB_GAMES, TAB_REWARDS, TAB_IDEASCALE, TAB_BOOK, TAB_RSS;
	private NetCounterApplication mApp;
	private NetCounterModel mModel;
	/**
	 * True between onResume and onPause; propertyChanged ignores events while it is false.
	 */
	private boolean isActive;

	// false lets several tab activities stay alive (resumed) at once.
	public Home() { super(false); }

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home);
		
		// finish() only schedules the close, so onCreate keeps running; that is why the license
		// fetch below checks login again.
		if (!WelneBex.UM.isLoggedIn()) finish();

		// The group's own manager (created and dispatchCreate'd by ActivityGroup.onCreate), so a
		// result for an activity a tab started reaches that tab; onResume and onPause forward to it.
		activityManager = getLocalActivityManager();

		mApp = ((WelneBex) getApplication()).netcounterApp;
		mModel = mApp.getAdapter(NetCounterModel.class);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup must get the local activity manager before addTab, because tabs whose content is
		// an Intent are started through it.
		tabHost.setup(activityManager);
		tabHost.setOnTabChangedListener(this);
		
		scrollLeftArrow = findViewById(R.id.hScrollLeftArrow);
		scrollRightArrow = findViewById(R.id.hScrollRightArrow);
		tabScrollView = (HScrollWithArrow) findViewById(R.id.tabScrollView);
		tabScrollView.addScrollChagedListner(this);
		
		// The license fetch reports back to asyncTaskCompleted, which builds the tabs, so no tab
		// exists until it finishes.
		if (WelneBex.UM.isLoggedIn()) {
			GetLicenseInfo getLicense = new GetLicenseInfo(this, this);
			getLicense.setIsActive(true);
			getLicense.execute(WelneBex.UM.getCurrentUser());
		}
		registerForPushNotification();
		
		//Que the survey responses.
		submitResponsesInQue();
	}

	private void submitResponsesInQue() {
		// The isStarted guard keeps a second onCreate from starting another queue task while one
		// is still running.
		if (!SubmitResponseInQue.isStarted()) {
			SubmitResponseInQue queTask = new SubmitResponseInQue(this, null);
			queTask.execute();
		}
	}

	private void registerForPushNotification() {
		//check if push has been unregistered by user
		if (!C2DMessaging.isPushUnregistered(this)) {
			//get active token
			String pushRegisterId = C2DMessaging.getRegistrationId(this);
			// When no registration id is stored, a new C2DM registration is requested; otherwise
			// the id is sent to the server only if it has not been sent yet.
			if ("".equals(pushRegisterId)) {
				//no register id, send request
				C2DMessaging.register(this, "push-sender@mail.example");
			} else {
				if (!DeviceRegistrar.isPushTokenSentToServer(this)) {
					DeviceRegistrar.registerWithServer(this, pushRegisterId);
				}
			}
		}			
	}

	/**
	 * Enables data collection, then may open the one-time profile update request.
	 */
	private void showPrompts() {
		WelneBexActivity.enableDataCollection(this);
		showProfileUpdReq();
	}
	
	private void showOptIn() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (!prefs.getBoolean(PREFS_OPTIN_SHOWN, false)) {
			User user = WelneBex.UM.getCurrentUser();
			if (user!=null && (user.getLicense().isApplicationMetering() || user.getLicense().isBandwidthMetering() )) {
				Intent optin = new Intent(this, DataCollectOptIn.class);
				startActivity(optin);
			} else WelneBexActivity.enableDataCollection(this);
		} else WelneBexActivity.enableDataCollection(this);
	}
	
	private void showProfileUpdReq() {
		// The flag is a string resource looked up by name, and only the exact text "true" turns
		// the request on.
		String reqProfileUpd = getString(ResourceFinder.getResourceId(this, R.string.class, "req_profile_upd"));
		if ("true".equals(reqProfileUpd)) {
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			// The flag lives in this activity's private preferences and is set right after the
			// screen opens, so the request appears at most once.
			if (prefs.getBoolean(PREFS_UPD_PROFILE_REQUESTED, false)) return;
			Intent profileUpd = new Intent(this, RequestProfileUpdate.class);
			startActivity(profileUpd);
			
			//update flag
			SharedPreferences.Editor edt = getPreferences(Context.MODE_PRIVATE).edit();
			edt.putBoolean(PREFS_UPD_PROFILE_REQUESTED, true);
			edt.commit();
		}
	}
	
	private void showTabs(WelneBexLicense license) {
		// Clearing first lets licenseChanged and asyncTaskCompleted rebuild the tabs without
		// duplicating them.
		tabHost.clearAllTabs();
		
		User user = WelneBex.UM.getCurrentUser();
		// Moves the survey tab from first to after rewards. For example, a license with surveys,
		// profiles, rewards and diary gives Profile, Rewards, Surveys, Diary when this is "true",
		// and Surveys, Profile, Rewards, Diary when it is not.
		boolean showSurveyAtLast = "true".equals(getString(ResourceFinder.getResourceId(this, R.string.class, "show_survey_tab_atlast")));
		if (license.isSurveys() && !showSurveyAtLast)
			TAB_SURVEYS = setupTab(new Intent(this, Surveys.class), getString(R.string.surveys), R.drawable.surveys);
		if (license.isProfiles()) {
			int profileIcon = R.drawable.profiles;
			if (user!=null && user.getNeedsProfileUpdate()) profileIcon = R.drawable.edit_profile_small;
			TAB_PROFILE = setupTab(new Intent(this, Profiles.class), getString(R.string.profile), profileIcon);
			// Runs after setupTab so that TAB_PROFILE is already set; a null user counts as not
			// needing an update.
			setProfileTabIcon( user==null?false:user.getNeedsProfileUpdate());
		}
		if (license.isCommunities())
			TAB_COMMUNITY = setupTab(new Intent(this, Panels.class), getString(R.string.community), R.drawable.panels);
		if (license.isDiscussions())			
			TAB_FORUMS = setupTab(new Intent(this, Forums.class), getString(R.string.forums), R.drawable.invite_friend_action);
		if (license.isGames()){
			TAB_GAMES = setupTab(new Intent(this, Games.class), getString(R.string.games), R.drawable.game_tab_icon);			
		}
		if (license.isIdeaScale()){
			Intent ideaScaleIntent = new Intent(this, WebViewActivity.class);
			// The URL extra carries the IDEASCALE_URL_DUMMY constant, and WebViewActivity receives
			// it as its URL.
			ideaScaleIntent.putExtra(WebViewActivity.EXTRA_URL, IDEASCALE_URL_DUMMY);
			ideaScaleIntent.putExtra(WebViewActivity.EXTRA_SHOW_DONE_BTN, false);
			ideaScaleIntent.putExtra(WebViewActivity.EXTRA_TITLE, "IdeaScale");
			TAB_IDEASCALE = setupTab(ideaScaleIntent, getString(R.string.idea_scale), R.drawable.ideascale_logo);
		}
		if (license.isBook()) {
			TAB_BOOK = setupTab(new Intent(this, EpubViewer.class), getString(R.string.book), R.drawable.book_logo);
		}
		
		if (license.isRSS()) {
			TAB_RSS = setupTab(new Intent(this, RssModule.class), "News",R.drawable.rss_feed_logo);
			
		}
		if (license.isRewards()) 
			TAB_REWARDS = setupTab(new Intent(this, Rewards.class), getString(R.string.rewards), R.drawable.rewards);

		if (license.isSurveys() && showSurveyAtLast)
			TAB_SURVEYS = setupTab(new Intent(this, Surveys.class), getString(R.string.surveys), R.drawable.surveys);
		// The diary indicator view is not kept in a field, so nothing changes it afterwards.
		if(license.isDiary()){
			setupTab(new Intent(this, Diary.class),
					getString(R.string.diary), R.drawable.diary_icon);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Prompts start once the language screen returns, whatever its result code; super still
		// gets the result so child activities receive theirs.
		if (requestCode == START_LANG_CODE)
			showPrompts();
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onTabChanged(String tabId) {

	}

	@Override
	public void propertyChanged(String propertyName, Object newValue) {
		if (isActive && "NeedsProfileUpdate".equalsIgnoreCase(propertyName)) {
			// newValue must be a non-null Boolean, since the cast and unboxing throw otherwise.
			setProfileTabIcon((Boolean)newValue);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Stores the tab index, not its tag, so restoring it relies on the tabs being rebuilt in
		// the same order.
		savedInstanceState.putInt("SelectedTab", tabHost.getCurrentTab());
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState.containsKey("SelectedTab")) {
			int selectedTab = savedInstanceState.getInt("SelectedTab");
			tabHost.setCurrentTab(selectedTab);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the tab's child activities along with the group.
		activityManager.dispatchResume();
		isActive = true;

		User currentUser = WelneBex.UM.getCurrentUser();
		if (currentUser != null) {
			// Paired with the removal in onPause, so the user notifies this screen only while it
			// is in front; the icon is refreshed here to catch changes made while paused.
			currentUser.addNotifyPropertyListener(this);
			setProfileTabIcon(currentUser.getNeedsProfileUpdate());
		}
		
		// The policy is 1 while this screen is in front and 0 once it pauses, and startService
		// runs after each switch.
		NetCounterApplication.setUpdatePolicy(1);
		mApp.startService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Passing isFinishing() lets the child activities finish together with the group.
		activityManager.dispatchPause(isFinishing());
		isActive = false;

		User currentUser = WelneBex.UM.getCurrentUser();
		if (currentUser != null) {
			currentUser.removeNotifyPropertyListener(this);
		}
		
		NetCounterApplication.setUpdatePolicy(0);
		mApp.startService();
	}

	/**
	 * The label text doubles as the tab tag, so two tabs with the same label share a tag. The
	 * returned indicator view lets callers change the icon later.
	 */
	private View setupTab(final Intent intent, final String tag, int drawableId) {
		View tabview = createTabView(tabHost.getContext(), tag, drawableId);
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabview)
				.setContent(intent);
		tabHost.addTab(tabSpec);
		return tabview;
	}

	private void setProfileTabIcon(boolean needsProfileUpdate) {
		if (TAB_PROFILE != null) {
			// Looks up the icon inside the stored indicator view, so tabs rebuilt by showTabs
			// update TAB_PROFILE and this keeps working.
			ImageView iv = (ImageView)TAB_PROFILE.findViewById(R.id.tabImage);
			if (needsProfileUpdate) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.edit_profile_small));
			} else {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.profiles));
			}
		}
	}

	private static View createTabView(final Context context, final String text, int drawableId) {
		// Inflates with a null parent; the TabWidget attaches the view when the tab is added.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		ImageView imageView = (ImageView)view.findViewById(R.id.tabImage);
		imageView.setImageResource(drawableId);
		return view;
	}

	@Override
	public void licenseChanged(WelneBexLicense license) {
		this.showTabs(license);
	}

	//Called When License info is received for user.
	@Override
	public void asyncTaskCompleted(Object sender, WelneBexLicense result, boolean hadError) {
		// Runs on every completion, with or without error; a null result keeps the stored license,
		// or falls back to an empty one below.
		User curUser = WelneBex.UM.getCurrentUser();
		if (curUser == null) return; // logged out while the license was fetched
		if (result!=null && WelneBex.UM.isLoggedIn() 
				&& curUser!=null) {
			curUser.setLicense(result);
            User.saveForContext(curUser, this);
			
			if(curUser.getLicense() == null)
				curUser.setLicense(new WelneBexLicense());
		}
		// With no license yet, an empty WelneBexLicense is created and saved so that every later
		// getLicense call here returns non-null.
		if(curUser.getLicense() == null){
			curUser.setLicense(new WelneBexLicense());
            User.saveForContext(curUser, this);
		}
		// Live hyper-local surveys turn the location-alert alarm on; otherwise the alarm and the
		// survey location alert are both switched off.
		if((curUser.getLicense().isLiveHyperLocalSurveys())){
			LocationAlert.setAlramForFetchingLocationAlert(this, true);
		}else{
			LocationAlert.setAlramForFetchingLocationAlert(this, false);
			LocationAlert.enableLocationAlert(this, false, "SURVEY_LOCATION_ALERT");
		}
		
		// The prompted flag is saved before the language screen opens, so it appears only once per
		// user. Going back is disabled, and its result reaches onActivityResult, which starts the
		// prompts.
		if (!curUser.isPromptedForLanguage() && curUser.getLicense().isPromptForDefaultLanguage()) {
			curUser.setPromptedForLanguage(true);
            User.saveForContext(curUser, this);
			Intent selectDefaultLang = new Intent(this,SelectLanguage.class);
			selectDefaultLang.putExtra(SelectLanguage.EXTRA_ALLOW_GOING_BACK, false);
			startActivityForResult(selectDefaultLang, START_LANG_CODE);
		} else showPrompts();//Let prompts begin
		
		showTabs(curUser.getLicense());
	}
	
	public void onHScrollChanged(int hScrollPos, int maxHScroll) {
		
		// Both arrows are hidden first, then shown only as the conditions below allow.
		scrollLeftArrow.setVisibility(View.GONE);
		scrollRightArrow.setVisibility(View.GONE);
		
		int childWidth = tabScrollView.getChildAt(0).getWidth();
		int scrollWidth = tabScrollView.getWidth();
		
		if (hScrollPos > 0) scrollLeftArrow.setVisibility(View.VISIBLE);
		// The right arrow hides a third of a tab width before the end. For example, with
		// tab_min_width at 90 px and maxHScroll at 300, it shows while hScrollPos is under 270.
		if (hScrollPos < (maxHScroll - getResources().getDimensionPixelOffset(R.dimen.tab_min_width)/3) ) scrollRightArrow.setVisibility(View.VISIBLE);
		// When the tab strip fits inside the scroll view there is nothing to scroll, so both
		// arrows stay hidden whatever the position; getChildAt(0) needs the scroll view to hold a
		// child.
		if (childWidth <= scrollWidth) {
			scrollLeftArrow.setVisibility(View.GONE);
			scrollRightArrow.setVisibility(View.GONE);
		}
	}
	
	public void scrollLeftRightClicked(View sender) {
		
		// Scrolls by one minimum tab width, to the left for the left arrow and to the right for
		// any other sender.
		int scrollBy = getResources().getDimensionPixelSize(R.dimen.tab_min_width);
		if (sender.equals(scrollLeftArrow)) scrollBy = -scrollBy;
		tabScrollView.scrollBy(scrollBy, 0);
		
	}
}
