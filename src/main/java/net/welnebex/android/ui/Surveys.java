/*
 * Lists the current user's surveys in an expandable list with two groups, available and completed,
 * and opens the one the user taps. refreshView starts GetSurveysTask and GetPrimaryPanelTask, and
 * their results come back through asyncTaskCompleted and primaryPanelAsyncTaskCompleted. Those
 * callbacks sort the completed surveys newest first, build a new SurveysAdapter and show or hide
 * the primary panel footer. In localized mode the survey fetch waits for the first location fix
 * from LocationReceiver, and isFixing holds back refreshView until onLocationUpdate reports that
 * fix. Which groups are expanded is kept in flagExpandedView, loaded from SharedPreferences in
 * onCreate and written back in onDestroy.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Constants;
import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Panel;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.WelneBexLicense;
import net.welnebex.android.model.User;
import net.welnebex.android.model.UserLanguage;
import net.welnebex.android.model.UserUpdatedListner;
import net.welnebex.android.service.GetChartsForSurvey;
import net.welnebex.android.service.GetPrimaryPanelTask;
import net.welnebex.android.service.GetSurveysTask;
import net.welnebex.android.service.ILocationParticipant;
import net.welnebex.android.service.LocationReceiver;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.service.WelneBexAsyncTaskStatus;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.arabic.ArabicUtilities;

public class Surveys extends WelneBexActivity implements ILocationParticipant,		
        WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<Survey>[]>,
        GetPrimaryPanelTask.GetPrimaryPanelTaskCompletedListener, UserUpdatedListner {
    
    /**
     * Intent extra keys that callers set to choose the localized list, the location-alert path and
     * which survey that alert should open directly.
     */
    public static final String SURVEYS_ARE_LOCALIZED = "Localized Surveys";	
    public static final String EXTRA_SURVEY_ID = "LocationAlertReceiver_EXTRA_SURVEY_ID";
    public static final String SURVEYS_FOR_LOCATION_ALERT = "SURVEYS_FOR_LOCATION_ALERT";
	
    /**
     * Preference file name and key prefix for the saved expansion flags; the group index is
     * appended, so group 0 is stored under the prefix followed by 0.
     */
    private static final String EXPANDED_LISTVIEW_PREFERENCES = "Surveys' expanded listview preference file";    
    private static final String EXPANDED_LISTVIEW_GROUPS_FLAG = "Expanded state flags";
    private static final  int EXPANDABLE_LISTVIEW_GROUPS = 2;//variable that controls the number of groups
    /**
     * One flag per group index, kept in step with the list by the expand and collapse listeners
     * and reapplied each time a new adapter is set.
     */
    private boolean[] flagExpandedView;
    private SharedPreferences prefs;
    
    /**
     * Request code that onActivityResult matches, so only the native TakeSurvey screen triggers
     * the post-survey refresh or finish.
     */
    private static final int TAKE_SURVEY_REQUEST = 2;

    private GetSurveysTask getSurveysTask = null;
    private GetChartsForSurvey getChartsForSurveyTask;

    private ExpandableListView surveysListView = null;
    private SurveysAdapter surveysAdapter;
    private GetPrimaryPanelTask getPrimaryPanelTask;
    private Panel primaryPanel;
    private ActionBar actionBar;
    /**
     * True from the start of a location request until the first fix or its cancellation; while
     * set, refreshView does nothing.
     */
    private boolean isFixing = false;
    private boolean isLocalized = false;
    private boolean isLocationAlert = false;

	@Override
	public void asyncTaskCompleted(Object sender, List<Survey>[] result, boolean hadError) {
		// Results from a replaced or cancelled task are ignored because sender must be the task
		// currently held.
		if (sender == getSurveysTask ) {
			List<Survey> availableSurveys;
			List<Survey> completedSurveys;
			TextView noSurveysTextView;			

			if (!hadError) {
				noSurveysTextView = (TextView) findViewById(R.id.noSurveysText);
				// A null result with no error is shown as an empty list rather than building an
				// adapter.
				if(result != null) {	
					availableSurveys = result[0];
					completedSurveys = new ArrayList<Survey>();
					
					//Sort completed surveys by highest to lowest date
					for (int i = 0; i < result[1].size(); i++) {
						Long timeStamp = result[1].get(i).getCompletedDate().getTime();
						
						Survey newSurvey = result[1].get(i);
						
						int j = 0;
						for (j = 0; j < completedSurveys.size(); j++) {
							Survey completedSurvey = completedSurveys.get(j);
							// Strict greater-than means a survey with the same timestamp as one
							// already placed goes after it, so ties keep their input order.
							if (timeStamp > completedSurvey.getCompletedDate().getTime()) {
								break;
							}							
						}
						
						// When no later position was found, j equals the list size and the survey
						// is appended at the end.
						if (completedSurveys.size() <= j) {
							completedSurveys.add(newSurvey);
						} else {
							completedSurveys.add(j, newSurvey);
						}
						
					}
		
					result[1] = completedSurveys;
	
					User user = WelneBex.UM.getCurrentUser();
					// Both the available and completed lists are scanned; language id 10 is set
					// only when the user's default language is right-to-left and the title or
					// subtitle contains Arabic letters.
					for (List<Survey> surveys : result) {
						for (Survey survey : surveys) {
							if (UserLanguage.isRTL(user.getDefaultLanguage().getLanguageId())) {
								if(ArabicUtilities.hasArabicLetters(survey.getTitle()) ||
										ArabicUtilities.hasArabicLetters(survey.getSubtitle())){
									survey.setLanguageId(10);
								}
							}
						}
					}			
	
					if (availableSurveys.size() == 0 && completedSurveys.size() == 0) {
						surveysListView.setVisibility(View.GONE);
						noSurveysTextView.setVisibility(View.VISIBLE);
					} else {
						// For a location alert, the survey whose id came in the intent extra is
						// opened directly and this screen closes; if no available survey matches,
						// the list is shown as usual.
						if (isLocationAlert) {
							// The extra defaults to 0 when absent, so that case opens a survey
							// only if one has id 0.
							long surveyId = getIntent().getLongExtra(EXTRA_SURVEY_ID, 0);
							for (Survey s : availableSurveys) {
								if (surveyId == s.getSurveyID()) {
									takeSurvey(s);
									finish();
									return;
								}
							}
						}
						noSurveysTextView.setVisibility(View.GONE);
						surveysListView.setVisibility(View.VISIBLE);
					}
					getSurveysTask = null;
					setListViewAdapter(result);
				} else {
					surveysListView.setVisibility(View.GONE);
					noSurveysTextView.setVisibility(View.VISIBLE);
				}			
			}
			getSurveysTask = null;
		}
	}

	@Override
	public void primaryPanelAsyncTaskCompleted(Object sender, Panel panel, boolean hadError) {
		// As with surveys, a panel result is used only if it comes from the task currently held.
		if (sender == getPrimaryPanelTask ) {
			if (!hadError) {
				RelativeLayout primaryPanelFooter = (RelativeLayout) findViewById(R.id.primaryPanelFooter);
				primaryPanel = panel;
				
				// A null panel with no error hides the footer, and onClickPrimaryPanel then does
				// nothing because primaryPanel is null.
				if (panel != null) {
			        primaryPanelFooter.setVisibility(View.VISIBLE);
	
			        TextView title = (TextView) primaryPanelFooter.findViewById(R.id.panelHeader);
		            ImageView view = (ImageView) primaryPanelFooter.findViewById(R.id.panelIcon);
		            title.setText(panel.getTitle());
		            
		            TextView subtitle = (TextView) primaryPanelFooter.findViewById(R.id.panelSubtitle);
		            // The subtitle row is hidden when the subtitle is null or empty, so the footer
		            // collapses to title and icon.
		            if (panel.getSubtitle() != null && panel.getSubtitle().length() > 0) {
		            	subtitle.setVisibility(View.VISIBLE);
		            	subtitle.setText(panel.getSubtitle());
		            } else {
		            	subtitle.setVisibility(View.GONE);
		            }
		            
		            
		            ImageView iv = (ImageView) primaryPanelFooter.findViewById(R.id.panelIcon);
					// The panel logo is loaded asynchronously into the footer icon through the
					// shared image cache.
					ImageCacheGeneral.getInstance(this).startDownload(panel.getListLogo(), iv);
		            
			    } else {
			    	primaryPanelFooter.setVisibility(View.GONE);
			    }
				
				// The footer's visibility changed, so the root layout is asked to measure again.
				View root = findViewById(R.id.surveysRoot);
				root.requestLayout();
			}
			getPrimaryPanelTask = null;
		}
	}
	
	public void onClickPrimaryPanel(View view) {
		if (primaryPanel != null) {
			Intent intent = new Intent(this, PanelDetail.class);
			// The panel is passed to PanelDetail as a key from WelneBex.setIntentParameter rather
			// than as the object itself.
			String key = WelneBex.setIntentParameter(primaryPanel);
			intent.putExtra(Constants.PANEL_INTENT_PARAM_KEY, key);
			startActivity(intent);
		}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The refresh item has no id; onOptionsItemSelected recognises it by comparing its title
	    // with the same string resource.
	    menu.add(R.string.menu_refresh).setIcon(R.drawable.refresh);
	    return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onLocationUpdate(Location location, boolean firstFix) {
        // Only the first fix triggers a survey fetch; later location updates are ignored. isFixing
        // must be cleared first, or the refresh would be blocked.
        if(firstFix) {
            isFixing = false;
            isActive = true;
            refreshSurveys();
        }
    }
    
    @Override
    public void onFirstFixCancelled() {
        // With the fix cancelled, isFixing is cleared so later refreshes are no longer blocked,
        // but no fetch is started here.
        isFixing = false;
        LocationReceiver.stopService();
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getTitle().toString().equals(getString(R.string.menu_refresh))) {
            // In localized mode a refresh restarts location tracking; the refreshView call below
            // then does nothing because isFixing is set, and the fetch runs on the next first fix.
            if(isLocalized) {
                isFixing = true;
                LocationReceiver.startService(this, this);
            }
			refreshView();
		}		
		
		return super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);	
	    
	    // Expansion flags live in their own private preference file, separate from the global
	    // settings read below.
	    prefs = getSharedPreferences(EXPANDED_LISTVIEW_PREFERENCES, Context.MODE_PRIVATE);
	    
	    //SharedPreferences for embed_pay global settings.
	    SharedPreferences settings = getSharedPreferences("GLOBAL_PREFERENCES_SETTINGS", Context.MODE_PRIVATE);
	    
	    flagExpandedView = new boolean[EXPANDABLE_LISTVIEW_GROUPS];
	    User loggedInUser = WelneBex.UM.getCurrentUser();	    
	    
	    if (prefs != null) {
	    	for(int i = 0; i<EXPANDABLE_LISTVIEW_GROUPS; i++) {
	    		// Without a saved value, group 0 (available) starts expanded and group 1
	    		// (completed) collapsed, so a fresh install gets {true, false}.
	    		flagExpandedView[i] = prefs.getBoolean(EXPANDED_LISTVIEW_GROUPS_FLAG + i, (i == 0 ? true : false));
	    	}
	    }
	    	    
	    setContentView(R.layout.surveys);

	    surveysListView = (ExpandableListView) findViewById(R.id.ListView01);
	    surveysListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    surveysListView.setGroupIndicator(getResources().getDrawable(R.drawable.expandablelist_icon));
	    
	    actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		
		Intent intent = getIntent();
	    
		isLocalized = intent.getBooleanExtra(SURVEYS_ARE_LOCALIZED, false);
		isLocationAlert = intent.getBooleanExtra(SURVEYS_FOR_LOCATION_ALERT, false);
	    
		// The user's stored location is cleared so a localized fetch can only use a fix obtained
		// on this screen.
		if (loggedInUser != null) {
			loggedInUser.setLocation(null);
		}
		
	    // Localized mode retitles the bar and waits for a location fix before loading anything;
	    // otherwise the extra action bar buttons are added and the data loads at once.
	    if(isLocalized) {
	        actionBar.setTitle(R.string.surveys_nearby);
	        isFixing = true;
	        LocationReceiver.startService(this, this);
        } else {
        	addRewardsButton(actionBar);
    		addShopButton(actionBar);
    		addStoreLocatorButton(actionBar);
    		addLocalizationButton(actionBar);
    		addRefreshButton(actionBar);
        	refreshView();
        }
		
		
	    
	    // This screen registers as a license listener here and unregisters in onDestroy.
	    if (loggedInUser != null) {
	    	loggedInUser.addLicenseChangedListner(this);
	    }
	    
	    surveysListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {	
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				SurveysAdapter adapter = (SurveysAdapter) parent.getExpandableListAdapter();
				if (adapter != null) {
                    Survey survey = (Survey) adapter.getChild(groupPosition, childPosition);
                    if (survey != null) {
                        // Completed surveys open their report URL in an external viewer; the rest
                        // go through takeSurvey. Returning true marks the click as handled.
                        if (survey.isHistory()) {                        
                            Uri uri = Uri.parse(survey.getReportURL());
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            startActivity(intent);
                        } else {
                            takeSurvey(survey);
                        }
                        return true;
                    }
                }
			    return false;
			}
		});
	    
	    // These listeners keep flagExpandedView in step with user taps, so the state saved in
	    // onDestroy matches what was last shown.
	    surveysListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener ()
	    {
	    	public void onGroupCollapse(int groupPosition) {
	    		flagExpandedView[groupPosition] = false;
	    	}
	    });
	    
	    surveysListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener ()
	    {
	    	public void onGroupExpand(int groupPosition) {
	    		flagExpandedView[groupPosition] = true;
	    	}
	    });
	    
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels pending tasks and releases the adapter's image cache before the listener is
		// removed and the flags are saved.
		cleanup();
		
		User loggedInUser = WelneBex.UM.getCurrentUser();
		if (loggedInUser != null) {
			loggedInUser.removeLicenseChangedListner(this);
		}
		
		if(prefs != null)
		{
		    SharedPreferences.Editor editor = prefs.edit();
		    for(int i=0; i<EXPANDABLE_LISTVIEW_GROUPS; i++)
		    {
		    	editor.putBoolean(EXPANDED_LISTVIEW_GROUPS_FLAG + i, flagExpandedView[i]);
		    }
		    // commit writes the flags synchronously, so they are stored before the activity is
		    // gone.
		    editor.commit();    
		}		  
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A pending survey task is made active again; only if there is none and a fix is still
		// awaited is the location service restarted.
		if (getSurveysTask != null) {
			getSurveysTask.setIsActive(true);
		} else if (isFixing) {
		    LocationReceiver.startService(this, this);
		}
		if (getPrimaryPanelTask != null) {
			getPrimaryPanelTask.setIsActive(true);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Only the survey task is made inactive here; the panel task keeps its current active
		// flag.
		if (getSurveysTask != null) {
			getSurveysTask.setIsActive(false);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case TAKE_SURVEY_REQUEST:
                // After a survey finishes successfully, a localized list closes, while the full
                // list reloads so the survey moves to the completed group.
                if (resultCode == Activity.RESULT_OK) {
                    if (isLocalized) {
                        finish();
                    } else {
                        refreshView();
                    }
                }
                break;
        }
	}

	@Override
	public void licenseChanged(WelneBexLicense license) {
	}

	/**
	 * Chooses how to present a survey. The native TakeSurvey screen is used when every section is
	 * supported or when there is no survey URL; otherwise the URL opens in WebViewActivity. For
	 * example, one unsupported section and a non-empty URL lead to the web view.
	 */
	private void takeSurvey(Survey survey) {
        boolean isAllSupported = true;
        for (Section s : survey.getSections()) {
            if (!s.isSupported()) {
                isAllSupported = false;
                break;
            }
        }
        
        String surveyurl = survey.getSurveyURL();

        if (isAllSupported || surveyurl == null || "".equals(surveyurl)) {
            String key = WelneBex.setIntentParameter(survey);
            Intent intent = new Intent(this, TakeSurvey.class);
            intent.putExtra(Constants.SURVEY_INTENT_PARAM_KEY, key);
            // Only this path waits for a result, so onActivityResult fires only for native
            // surveys.
            startActivityForResult(intent, TAKE_SURVEY_REQUEST);
        } else {
            Intent intent = new Intent(Surveys.this, WebViewActivity.class);
            intent.putExtra(WebViewActivity.EXTRA_URL, surveyurl);
            startActivity(intent);
        }
	}
	
	/**
	 * Cancels and drops both tasks so their callbacks cannot match a held task, clears the
	 * adapter, and stops location tracking when it was started in localized mode.
	 */
	private void cleanup() {
		if (getSurveysTask != null) {
			getSurveysTask.cancelTask();
			getSurveysTask = null;
		}
		if (getPrimaryPanelTask != null) {
			getPrimaryPanelTask.cancelTask();
			getPrimaryPanelTask = null;
		}
		cleanupAdapter();
		
		if(isLocalized)
		    LocationReceiver.stopService();
	}
	
	private void cleanupAdapter() {
		if (surveysAdapter != null) {
			surveysAdapter.cleanupImageCache();
			surveysAdapter = null;
		}
	}
	
	private static final String WEB_SURVEY_URL = "http://www.surveyhost.example/a/TakeSurvey?id=%d&pl=%d&pm=%d";
	
	private void setListViewAdapter(List<Survey>[] items) {
		// The previous adapter's image cache is released before a new adapter replaces it.
		cleanupAdapter();
		
	    // Index 0 becomes the available group and index 1 the completed group; getGroupView titles
	    // groups by these positions.
	    List<List<Survey>> bulkItems = new ArrayList<List<Survey>>();	
	    bulkItems.add(items[0]);
	    bulkItems.add(items[1]);
	    
	    surveysAdapter = new SurveysAdapter(this, null, 0, null, null, null, 0, null, null);
	    
	    if (items != null) {
	    	surveysAdapter.setItems(bulkItems);
	    }
	    
	    surveysListView.setAdapter(surveysAdapter);
	    
	    // Expansion is applied after setAdapter, so saved states take effect on the new groups.
	    for(int i=0; i<EXPANDABLE_LISTVIEW_GROUPS; i++) {
	    	if(flagExpandedView[i] == true) {
	    		surveysListView.expandGroup(i);
	    	} else {
	    		surveysListView.collapseGroup(i);
	    	}
	    }
	}
	
	@Override
	protected void refresh() {
		refreshView();
	}
	
	private void refreshView() {
		// While waiting for a first fix nothing is fetched; onLocationUpdate starts the survey
		// fetch once the fix arrives.
		if (!isFixing) {
			refreshSurveys();
			refreshPrimaryPanel();
		}
	}
	
	private void refreshPrimaryPanel() {
		// A task still loading is left alone, so repeated refreshes do not start duplicates; a
		// finished or failed one is cancelled and replaced.
		if (getPrimaryPanelTask != null) {			
			if (getPrimaryPanelTask.getTaskStatus() == WelneBexAsyncTaskStatus.StateLoading) {
				return;
			} else {
				getPrimaryPanelTask.cancelTask();
				getPrimaryPanelTask = null;
			}
		}
		getPrimaryPanelTask = new GetPrimaryPanelTask(this, this);
		// The new task takes the activity's current active flag, which onResume and onPause update
		// later.
		getPrimaryPanelTask.setIsActive(isActive);
		User user = WelneBex.UM.getCurrentUser();
		// Without a current user the task is created but not executed.
		if (user != null) {
		    getPrimaryPanelTask.execute(user);
		}
	}

	private void refreshSurveys() {			
		// Same rule as the panel refresh: a loading task is kept, any other is cancelled and
		// replaced.
		if (getSurveysTask != null) {				
			if (getSurveysTask.getTaskStatus() == WelneBexAsyncTaskStatus.StateLoading) {
				return;
			} else {
				getSurveysTask.cancelTask();
				getSurveysTask = null;
			}
		}
		getSurveysTask = new GetSurveysTask(this, this);
		getSurveysTask.setIsActive(isActive);
		// The localized flag tells the task whether to fetch nearby surveys for this screen.
		getSurveysTask.setLocalized(isLocalized);
		User user = WelneBex.UM.getCurrentUser();
		if (user != null) {
			getSurveysTask.execute(user);
		}
	}
	
	/**
	 * Adapter over the two survey lists, binding survey rows and group headers that show item
	 * counts.
	 */
	public class SurveysAdapter extends ExpandableListViewBaseAdapter<Survey> {   	
    	public SurveysAdapter(Context context,
				List createGroupList, int groupCollapsedLayout,
				String[] groupFrom, int[] groupTo,
				List createChildList,
				int childLayout, String[] childFrom, int[] childTo) {
			super(context, createGroupList, groupCollapsedLayout, groupFrom, groupTo, createChildList,
					childLayout, childFrom, childTo);
		}

		@Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
        	ChildViewHolder holder;
        	Survey survey = getItem(groupPosition, childPosition);
        	
        	 // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            if (convertView == null || survey.needToChangeItemLayout(convertView.getId())) {
            	convertView = inflater.inflate(survey.getListItemLayout(), null);

                // Creates a ViewHolder and store references to the children views
                holder = new ChildViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.surveyHeader);
                holder.text2 = (TextView) convertView.findViewById(R.id.surveySubtitle);
                holder.imageView = (ImageView) convertView.findViewById(R.id.surveyIcon);
                holder.textTimeStamp = (TextView) convertView.findViewById(R.id.surveyTimeStamp);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ChildViewHolder) convertView.getTag();
            }
            
            if (survey != null) {
                // A reused view may have no holder tag, so the holder is built here before
                // binding.
                if (holder == null) {
                    holder = new ChildViewHolder();
        			holder.text = (TextView) convertView.findViewById(R.id.surveyHeader);
        			holder.text2 = (TextView) convertView.findViewById(R.id.surveySubtitle);
        			holder.imageView = (ImageView) convertView.findViewById(R.id.surveyIcon);
        			holder.textTimeStamp = (TextView) convertView.findViewById(R.id.surveyTimeStamp);
        			convertView.setTag(holder);
                }
                
                String title = survey.getTitle();
                String subTitle = survey.getSubtitle();
    			
    			// Title and subtitle are reshaped for right-to-left display when the survey's
    			// language id is right-to-left.
    			if (UserLanguage.isRTL(survey.getLanguageId())) {
    				subTitle = ArabicUtilities.reshape(subTitle);
    				title = ArabicUtilities.reshape(title);
    			}    			
    		 				
    			holder.text.setText(title);
    			holder.text2.setText(subTitle);
    			
    			// The timestamp is cleared for surveys that are not history or have no formatted
    			// date, so a recycled row does not keep another survey's date.
    			if (survey.isHistory() && !Utils.stringIsNullOrEmpty(survey.getFormatedCompletedDate())) {
    			    holder.textTimeStamp.setText(survey.getFormatedCompletedDate());
    			} else {
    			    holder.textTimeStamp.setText("");
    			}
    			
    			String imageUrl = survey.getLogoURL();			
    			// The logo loads asynchronously into the row's image view through the shared image
    			// cache.
    			ImageCacheGeneral.getInstance(Surveys.this).startDownload(imageUrl, holder.imageView);
            }

            return convertView;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
        	 GroupViewHolder holder;

             if (convertView == null) {
                 convertView = inflater.inflate(R.layout.survey_list_group, null);

                 // Creates a ViewHolder and store a reference to the group title view
                 holder = new GroupViewHolder();
                 holder.text = (TextView) convertView.findViewById(R.id.surveyGroup);
                 
                 convertView.setTag(holder);
             } else {
                 // Get the ViewHolder back to get fast access to the TextViews.
                 holder = (GroupViewHolder) convertView.getTag();
             }
             
             //Bind the data efficiently with the holder.

             String groupTitle = "";
             int count = 0;
             // The count is the size of that group's list, or 0 if the list or the items are
             // missing.
             if (groupPosition >= 0 && surveysAdapter.getItems() != null && surveysAdapter.getItems().get(groupPosition) != null) {
            	 count = surveysAdapter.getItems().get(groupPosition).size();
             }
             
             
             // Group 0 gets the available label and group 1 the completed label, each followed by
             // its count, so three surveys show as " (3)" after the label; any other position gets
             // an empty title.
             switch (groupPosition) {
			 case 0:
			 	groupTitle = getString(R.string.surveys_list_available) + " (" + count + ")";				
				break;
			 case 1:				
			 	groupTitle = getString(R.string.surveys_list_completed) + " (" + count + ")";
			 	break;
             }
             
             // A reused view without a holder tag gets one here, the same way the child rows do.
             if (holder == null) {
                 holder = new GroupViewHolder();
                 holder.text = (TextView) convertView.findViewById(R.id.surveyGroup);
                 
                 convertView.setTag(holder);
             }
             
             holder.text.setText(groupTitle);

             return convertView;
        }
    }

    public static class HomeAction extends ActionBar.AbstractAction {
        public HomeAction(int icon) {
            super(icon);
        }

        @Override
        public void performAction(View view) {
        }
    }

    public static class RewardAction extends ActionBar.AbstractAction {
        public RewardAction(int icon) {
            super(icon);
        }

        @Override
        public void performAction(View view) {
        }
    }

   /* Sends a mock location taken from the latitude and longitude fields;
    * unparsable input falls back to 0.
    */
    public void sendMockLoc(View view) {
        EditText txtLat = (EditText) findViewById(R.id.lat);
        EditText txtLon = (EditText) findViewById(R.id.lon);
        double lat = 0, lon = 0;
        
        // Both parses share one try: if latitude parses as 12.5 and longitude is blank, the mock
        // location is 12.5, 0; if latitude fails, longitude is never read and both stay 0.
        try {
            lat = Double.parseDouble(txtLat.getText().toString());
            lon = Double.parseDouble(txtLon.getText().toString());
        } catch (NumberFormatException e) {
        }
        Utils.updateMockLocation(this, lat, lon);
    }
}
