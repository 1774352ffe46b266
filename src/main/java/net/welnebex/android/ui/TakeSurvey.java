/*
 * Runs a survey one section at a time: each section's type and subtype pick an editor, which is
 * loaded into either a scrolling or a fixed container. The Next action saves that editor's
 * answers, posts a partial submit and moves on, either to the following section or to the one
 * chosen by the section's script logic. Show/hide logic and preprocessors run in the JavaScript
 * engine as a section is shown, and a stack of visited indexes drives both the back arrow and the
 * Back key. The survey object is shared through WelneBex under the intent key and written back on
 * pause, while the section index and start time survive recreation through the saved-instance
 * bundle. On the last section a final submit task gets the elapsed seconds, location and script
 * variables, and when it completes without error the activity closes with RESULT_OK.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Stack;

import junit.framework.Assert;

import net.welnebex.ResourceFinder;
import net.welnebex.android.Constants;
import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.WelneBex;
import net.welnebex.android.Utils;
import net.welnebex.android.locationservice.LocationService;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.service.AudioPlayer;
import net.welnebex.android.service.ILocationParticipant;
import net.welnebex.android.service.LocationReceiver;
import net.welnebex.android.service.NotifySurveyStartedTask;
import net.welnebex.android.service.RhinoJavaScript;
import net.welnebex.android.service.SubmitSurveyAsyncTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.embee_pay.R;
import net.welnebex.android.ui.survey.AudioFileUpload;
import net.welnebex.android.ui.survey.ConjointMaxDiff;
import net.welnebex.android.ui.survey.ConstantSumQuestion;
import net.welnebex.android.ui.survey.ContactInfoQuestion;
import net.welnebex.android.ui.survey.DateTimeQuestion;
import net.welnebex.android.ui.survey.DescreteChoiceQuestion;
import net.welnebex.android.ui.survey.DescriptionQuestion;
import net.welnebex.android.ui.survey.DraggableRankedOrderQuestion;
import net.welnebex.android.ui.survey.DynamicLookUpTable;
import net.welnebex.android.ui.survey.Ethnography;
import net.welnebex.android.ui.survey.EthnographyQuestion;
import net.welnebex.android.ui.survey.FileUpload;
import net.welnebex.android.ui.survey.FreeFormQuestion;
import net.welnebex.android.ui.survey.ISurveyUI;
import net.welnebex.android.ui.survey.MatrixQuestion;
import net.welnebex.android.ui.survey.NotSupportedQuestion;
import net.welnebex.android.ui.survey.NpsQuestion;
import net.welnebex.android.ui.survey.RankedOrderQuestion;
import net.welnebex.android.ui.survey.SelectImage;
import net.welnebex.android.ui.survey.SelectManyQuestion;
import net.welnebex.android.ui.survey.SelectOneQuestion;
import net.welnebex.android.ui.survey.SignatureQuestion;
import net.welnebex.android.ui.survey.SmileyMultiple;
import net.welnebex.android.ui.survey.TimerQuestion;
import net.welnebex.android.ui.survey.VideoFileUpload;
import net.welnebex.android.ui.widgets.LinearLayoutEx;
import net.welnebex.android.ui.widgets.ScrollViewEx;

import org.json.JSONArray;

public class TakeSurvey extends WelneBexActivity implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void>, ILocationParticipant {

	private static final String TAG = "TakeSurvey";

	/**
	 * Request codes matched in onActivityResult: PICK_FILE and TAKE_PICTURE results go to the
	 * upload editor, and IMAGE_CAPTURED goes to the camera flow started by the photo button.
	 */
	public static final int PICK_FILE = 1;
	public static final int TAKE_PICTURE = 2;
	public static final int IMAGE_CAPTURED = 35;
	
	private Survey survey;
	/**
	 * Index into survey.getSections() of the section on screen; restored from the bundle in
	 * onCreate and stored again in onSaveInstanceState.
	 */
	private int currentSectionIndex = 0;
	/**
	 * Editors cached by a "type" or "type_subtype" key, such as "Q" or "U_G", so a later section
	 * of the same kind reuses the same instance; upload ("L") and type-in ("T") editors are never
	 * stored here.
	 */
	private HashMap<String, ISurveyUI> surveyUIMap = new HashMap<String, ISurveyUI>();
	/**
	 * The final submit task. save starts one only while this is null, and asyncTaskCompleted
	 * clears it, so after an error a later Next on the last section can submit again.
	 */
	private SubmitSurveyAsyncTask asyncTask;
	/**
	 * Created only when the survey has logic; it runs the survey init, branching, show/hide and
	 * preprocessor scripts and supplies the custom variables sent on submit.
	 */
	private RhinoJavaScript jsEngine;
	/**
	 * Set by onLocationUpdate; if it is still null at save time, the last known location of the
	 * best enabled provider is used instead.
	 */
	private Location receivedLocation = null;

	/**
	 * Indexes of sections left while moving forward; getPrevQuestionIndex pops them, so going back
	 * retraces the path actually taken through branching rather than stepping to index minus one.
	 */
	private Stack<Integer> questionIndexHistroy = new Stack<Integer>();
	private LocationService locationService;
	private ISurveyUI currentEditor;
	private ActionBar actionBar;
	/**
	 * The last upload or ethnography editor created by renderSection; PICK_FILE and TAKE_PICTURE
	 * results are passed to it.
	 */
	private FileUpload uploadEditor;
	/**
	 * The editor whose view holds the photo button; it receives the Base64 photo after
	 * IMAGE_CAPTURED.
	 */
	private EthnographyQuestion ethnoEditor;
	private ImageCacheGeneral imageCache;
	private NotifySurveyStartedTask surveyStartedAsyncTask;

	/**
	 * Start time in milliseconds, used to compute the seconds reported by the final submit.
	 */
	private long surveyStartedAtMili = 0;
	
	/**
	 * Kept between launching the camera and receiving its result, because the image is read back
	 * from this file rather than from the returned intent.
	 */
	private Uri photoURI;

	
	/**
	 * Home action of the action bar, shown with the previous-arrow icon; it steps back through the
	 * history, and on the first section it closes the screen instead.
	 */
	public class SurveyBackAction extends WelneBexAction{

		public SurveyBackAction(Object tag) {
			super(tag, R.drawable.prev_arrow);
		}
		
		@Override
		public void performAction(View view) {

			if(!isFirst())
			{
				int prvSectionIndex = getPrevQuestionIndex(currentSectionIndex);
				Section section = survey.getSections().get(prvSectionIndex);
				showUIForSection(prvSectionIndex, false);
			}
			else
				TakeSurvey.this.finish();
		}
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The start time is taken now and replaced by the saved one on recreation, so the elapsed
		// time covers the whole survey rather than only the latest instance.
		surveyStartedAtMili = Calendar.getInstance().getTimeInMillis();
		if (savedInstanceState != null) {
			currentSectionIndex = savedInstanceState.getInt("currentSectionIndex", 0);
			surveyStartedAtMili = savedInstanceState.getLong("surveyStartedAtMili", surveyStartedAtMili);
		}
		String key = this.getIntent().getExtras().getString(Constants.SURVEY_INTENT_PARAM_KEY);
		
		// The survey is shared through WelneBex under this key. onPause writes it back so that
		// a recreated activity keeps the answers.
		this.survey = (Survey) WelneBex.getIntentParameter(key);
		
		// The survey-level script runs once here; if it fails, the error is only printed and the
		// screen still opens.
		if(survey.hasLogic())
		{
			jsEngine=new RhinoJavaScript();
			try {
				jsEngine.surveyInit(this.survey.getLogic());				
			} catch (Exception e) {					
				e.printStackTrace();
			}
		}
		this.setContentView(R.layout.take_survey);

		ImageButton infoImgBtn = (ImageButton) findViewById(R.id.infoimage);
		infoImgBtn.setImageResource(R.drawable.logo);
		TextView ssdotcom = (TextView) findViewById(R.id.ssdotcom);
        ssdotcom.setText(ResourceFinder.getResourceId(this, R.string.class, "companyName"));
		
		scrollingContainer = (ScrollViewEx) findViewById(R.id.scrollingSurveyUIContainer);
		nonscrollingContainer = (LinearLayoutEx) findViewById(R.id.nonScrollingSurveyUIContainer);
		// Both containers start hidden; renderSection makes exactly one of them visible, depending
		// on the editor's requiresScroll.
		this.scrollingContainer.setVisibility(View.GONE);
		this.nonscrollingContainer.setVisibility(View.GONE);
		
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		
		actionBar.setHomeAction(new SurveyBackAction(null));
		this.imageCache = ImageCacheGeneral.getInstance(this);
		String url = survey.getLogoURL();
		ImageView iv = (ImageView) findViewById(R.id.brandIcon);
		// The brand logo is downloaded only when a URL is present; onDestroy cancels any pending
		// downloads.
		if (!Utils.stringIsNullOrEmpty(url))
		{
			imageCache.startDownload(survey.getLogoURL(), iv);
		}
		
		// The action's tag is this activity, which performAction casts back in order to call
		// onNextButton.
		actionBar.addAction(new WelneBexAction(this, R.drawable.next_arrow) {
			@Override
			public void performAction(View view) {
				TakeSurvey takeSurveyActivity = (TakeSurvey) this.getTag();
				takeSurveyActivity.onNextButton();
			}
		});

		// A recreated screen shows its restored section without pushing it into the history.
		this.showUIForSection(this.currentSectionIndex, savedInstanceState == null);
		// Reports the survey start in the background; onDestroy cancels this task.
		this.surveyStartedAsyncTask = new NotifySurveyStartedTask(this);
		this.surveyStartedAsyncTask.execute(this.survey);
	}

	/**
	 * Shared click handler: the photo button launches the camera to write into a timestamped file
	 * on external storage, and the answer list marks the current matrix editor as answered.
	 */
	private final OnClickListener clickListener = new OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.takePhotoBtn) {
				Intent cameraIntent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

				// The file name carries the current time in milliseconds, for example
				// Welnebex123456789.jpg.
				String name = String.format("Welnebex%d.jpg", Calendar
						.getInstance().getTime().getTime());
				File photo = new File(Environment
						.getExternalStorageDirectory()
						+ File.separator
						+ name);
				photoURI = Uri.fromFile(photo);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

				// The camera result comes back in onActivityResult under IMAGE_CAPTURED.
				startActivityForResult(cameraIntent, IMAGE_CAPTURED);

			} else if (v.getId() == R.id.answerListView) {
				// Relies on the current editor being a MatrixQuestion whenever this view is
				// clicked.
				MatrixQuestion surveyEditor = (MatrixQuestion) TakeSurvey.this.currentEditor;

				surveyEditor.setAnswered(true);

			}
		}
	};

	/**
	 * Starts the final submit. endByBranching tells the task whether the survey ended because the
	 * branching script pointed to no existing section, rather than because the last section was
	 * finished.
	 */
	private void save(boolean endByBranching)
	{
		User curUser = WelneBex.UM.getCurrentUser();		
		if (this.receivedLocation == null) {
			// try to get a location from the system now and hope we got a fix
			// recently
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			// No accuracy requirement and no paid providers; only enabled providers are
			// considered. If none match, GPS is used, and any exception leaves the location null.
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			crit.setCostAllowed(false);
			try {
				String provider = LocationManager.GPS_PROVIDER;
				String bestProviderName = lm.getBestProvider(crit, true);
				if (bestProviderName != null && !"".equals(bestProviderName)) {
					provider = bestProviderName;
				}
				this.receivedLocation = lm
						.getLastKnownLocation(provider);
			} catch (Exception ex) {
			}
		}
		curUser.setLocation(this.receivedLocation);
		// The custom variables stay null when the script returns an empty string or when reading
		// or parsing them throws; the task then receives none.
		JSONArray customVars = null;
		try {
			String json = jsEngine.getCustomVariables();
			if (!"".equals(json)) {
				customVars = new JSONArray(json);
				
				json = customVars.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This guard keeps a second tap from starting a second final submit while one is still
		// running.
		if (asyncTask == null) {
			// Elapsed time in whole seconds, e.g. a start at 1,000,000 ms and a current time of
			// 1,095,500 ms give 95,500 / 1000 = 95.
			long timeTaken = (Calendar.getInstance().getTimeInMillis() - surveyStartedAtMili) / 1000;
			this.asyncTask = new SubmitSurveyAsyncTask(this, locationService, timeTaken, customVars, this);
			this.asyncTask.setEndByBranching(endByBranching);
			this.asyncTask.setIsActive(isActive);
			this.asyncTask.execute(this.survey);
		}
	}
	/**
	 * Sends the answers so far together with the current section index, with no location service,
	 * zero time and no custom variables. The task is marked inactive, and asyncTaskCompleted
	 * ignores its completion because it is not the stored asyncTask.
	 */
	private void submitPartial()
	{
		SubmitSurveyAsyncTask asyncTaskPartialSubmit= new SubmitSurveyAsyncTask(this, null, 0, null, this);
		asyncTaskPartialSubmit.setIsActive(false);
		asyncTaskPartialSubmit.execute(this.survey,currentSectionIndex);
	}

	private void onNextButton() {

		// Order matters: the displayed section is saved and validated first, and only then is the
		// survey submitted or the screen moved on.
		Section section = survey.getSections().get(currentSectionIndex);

		try {
			if (!this.currentEditor.save(section.getSectionToShow())) // the parent object is always saved in the randomized object
			{
				// On a failed save, the editor's message is toasted if there is one and the
				// section stays on screen.
				String msg = this.currentEditor.getValidationMessage();
				if (!Utils.stringIsNullOrEmpty(msg))
				{
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				}
				return;
			} else {

				// Answers are saved into the section that is displayed, which may be a randomized
				// copy; this copies them back into the original section.
				section.copyResponseFrom(section.getSectionToShow());

			}
		} catch (Exception e) {
			// An exception while saving also keeps the user on this section.
			e.printStackTrace();
			return;
		}
				
		if (isLast()) {
			save(false);			
		} else {
			submitPartial();
			
			// Without logic, the next section is simply the current index plus one.
			if(!section.hasLogic())
			{
				showUIForSection(currentSectionIndex + 1, true);
			}				
			else
			{
				int nextSectionIndx = -1;
				
				try {
					// The branching script gets the section id, the survey and its responses as
					// JSON, and returns the id of the section to go to.
					int nextSectionId=jsEngine.sectionInit(section.getLogic(),RhinoJavaScript.Logic.Logic,
										   section.getSectionID(),
										   this.survey.toJSONObj().toString(),
										   this.survey.getResponse().toString());
					
					nextSectionIndx=this.survey.findSectionIndex(nextSectionId);							
				
					// This return still runs the finally block, and that block is what shows the
					// section that was found.
					if(nextSectionIndx>=0)
					{
						
						return;
					}
					// section id not found: end the survey by branching
					save(true);
				} catch (Exception ex) {					
					ex.printStackTrace();
					save(true);
				} finally {
					// Runs on every path. When no section was found, the index is negative and
					// showUIForSection returns at once, leaving the screen as it is while the
					// submit runs.
					showUIForSection(nextSectionIndx, true);
				}
			}	
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the running tasks and image downloads and stops the background location receiver
		// as the activity is destroyed.
		if (this.asyncTask != null) {
			this.asyncTask.cancelTask();
			this.asyncTask = null;
		}
		if (this.imageCache != null) {
			this.imageCache.cancelDownloads();
			this.imageCache = null;
		}
		
		if (this.surveyStartedAsyncTask != null) {
			this.surveyStartedAsyncTask.cancelTask();
			this.surveyStartedAsyncTask = null;
		}
		
		LocationReceiver.stopService();
	}

	/**
	 * Shows the section at sectionIndex. goingForward decides both whether the preprocessor runs
	 * and whether the index being left is pushed onto the history.
	 */
	private void showUIForSection(int sectionIndex, boolean goingForward) {
		// Out-of-range indexes, such as the -1 from a failed id lookup, are ignored and the
		// current screen stays.
		if(sectionIndex<0 || sectionIndex>=survey.getSections().size())
			return;
		Section curSection=survey.getSections().get(sectionIndex);
		if(curSection.hasShowHideLogic())
		{
						
			try {
				
				// The show/hide script returns a section id: the section's own id means show it,
				// and any other id redirects to that section.
				int nextSectionId=jsEngine.sectionInit(curSection.getShowHideLogic(),
													   RhinoJavaScript.Logic.ShowHideLogic,
													   curSection.getSectionID(),
													   survey.toJSONObj().toString(),
													   survey.getResponse().toString());
				int nextSectionIndx=-1;
				
				nextSectionIndx=survey.findSectionIndex(nextSectionId);							
			
				// If section 7's script returns id 9, for example, the method recurses to the
				// index of id 9 in the same direction, so chained hides are followed. If id 9 does
				// not exist, that index is -1 and nothing changes.
				if(nextSectionId!=curSection.getSectionID())
				{
					showUIForSection(nextSectionIndx,goingForward);
					return;
				}
				else
				{
					if(nextSectionIndx>=0)
					{
						sectionIndex=nextSectionIndx;
						curSection=survey.getSections().get(sectionIndex);
					}
				}
			} catch (Exception ex) {					
				ex.printStackTrace();
				
			}
		}
		
		// The preprocessor runs only when moving forward, so going back shows the copy randomized
		// earlier rather than producing a new one.
		if(curSection.getPreprocessor() != null && !"".equals(curSection.getPreprocessor()) && goingForward)
		{
			try {
				// The script returns JSON for a reworked copy of the section, which is parsed and
				// stored on the section as its randomized copy.
				String randomizedStr = jsEngine.execPreprocessor(curSection.getPreprocessor(), this.survey, curSection);
				Section randomized = new Section();
				randomized.fromJSON(randomizedStr, "");
				curSection.setRandomizedSection(randomized);
			} catch (Exception e) {				
				e.printStackTrace();
			}
		}

		Section section = curSection.getSectionToShow();
		
		// The title shows a one-based position: index 2 of 10 sections, for example, fills the
		// format with 3 and 10.
		actionBar.setTitle(String.format(
				this.getString(R.string.survey_progress_format),
				sectionIndex+1, survey.getSections()
						.size()));

		ISurveyUI editor = renderSection(section);
		// The index pushed is the one being left, because currentSectionIndex is updated only
		// after this.
		if(goingForward)
		{
			questionIndexHistroy.push(currentSectionIndex);	
		}				
		this.currentEditor = editor;
		currentSectionIndex = sectionIndex;
	}

	/**
	 * Picks the editor for the section's type and subtype code, reusing a cached one when
	 * possible, loads it into one of the two containers and returns it.
	 */
	private ISurveyUI renderSection(final Section section) {
		
		
		// Type "U" with subtype "G" gives "U_G"; a null subtype gives just the type, such as "Q".
		String typeSubtypeCode = ""+ section.getType() + (section.getSubtype() != null ? "_" + section.getSubtype() : "");

		
		
		ISurveyUI editor;
		

		if (this.surveyUIMap.containsKey(typeSubtypeCode)) {
			editor = this.surveyUIMap.get(typeSubtypeCode);
		} else {
			if (section.getType().equalsIgnoreCase("Q")) { // description
				editor = new DescriptionQuestion();
				
			} else if (section.getType().equalsIgnoreCase("U")) {
				// Types U, M, T, R and L call methods on the subtype, so sections of these types
				// are expected to carry one.
				if (section.getSubtype().equalsIgnoreCase("G")) {
					editor = new SmileyMultiple();															
				} else if (section.getSubtype().equalsIgnoreCase("F")) {
					editor = new SmileyMultiple();															

				} else if (section.getSubtype().equalsIgnoreCase("C")) {
					editor = new SelectImage(false);				
				} else { 
					editor = new SelectOneQuestion();								
				}
			} else if (section.getType().equalsIgnoreCase("M")) {
				if (section.getSubtype().equalsIgnoreCase("C")) {
					editor = new SelectImage(true);								
				} else { // check all that apply
					editor = new SelectManyQuestion();								
				}
			} else if (section.getType().equalsIgnoreCase("T")) { // type in
																	// questions
				if (section.getSubtype().equals("S")) {
					editor = new TimerQuestion();								
				} else {
					editor = new FreeFormQuestion();								
				}
			} else if (section.getType().equalsIgnoreCase("B")) {  // grid question
				editor = new MatrixQuestion();															
			} else if (section.getType().equalsIgnoreCase("R")) {
				if (section.getSubtype().equalsIgnoreCase("C")) {
					editor = new DraggableRankedOrderQuestion();								
				} else {
					editor = new RankedOrderQuestion();								
				}
			} else if (section.getType().equalsIgnoreCase("S")) { // constant sum
																	// question
				editor = new ConstantSumQuestion();							
			} else if (section.getType().equalsIgnoreCase("L")) { 
				if (section.getSubtype().equalsIgnoreCase("D")) { 
					// Every upload variant is also stored as uploadEditor, so that file and
					// picture results reach it.
					this.uploadEditor = new AudioFileUpload(this);
					editor = uploadEditor;
				} else if (section.getSubtype().equalsIgnoreCase("C")) {
					this.uploadEditor = new VideoFileUpload(this);
					editor = uploadEditor;
				} else if (section.getSubtype().equalsIgnoreCase("E")) { // signature
																			// questions
					editor = new SignatureQuestion();									
				} else if (section.getSubtype().equalsIgnoreCase("B")) {
					this.uploadEditor = new Ethnography(this);
					editor = uploadEditor;
				} else {
					this.uploadEditor = new Ethnography(this);
					editor =uploadEditor;
				}
			} else if (section.getType().equalsIgnoreCase("N")) {
				editor = new NpsQuestion();
				
			} else if (section.getType().equalsIgnoreCase("E")) 
			{ // Date/Time
				editor = new DateTimeQuestion();								
				
			} else if (section.getType().equalsIgnoreCase("Y")) {
				editor = new ConjointMaxDiff();								
			} 
			else if (section.getType().equalsIgnoreCase("C")) {
				editor = new ContactInfoQuestion();								
			} else if (section.getType().equalsIgnoreCase("W")) {
				editor = new DescreteChoiceQuestion();								
			} else if (section.getType().equalsIgnoreCase("O")) {
				editor = new DynamicLookUpTable();									
			} else {
				editor = new NotSupportedQuestion();
				
			}
			
			// L and T editors are built fresh each time their section is shown.
			if (!section.getType().equalsIgnoreCase("L")
					&& !section.getType().equalsIgnoreCase("T"))
				// editors of type 'L' and 'T' are not cached
				this.surveyUIMap.put(typeSubtypeCode, editor);
		}

		if (editor.requiresScroll()) {
			this.scrollingContainer.enableScrolling(true);
		} else {
			this.scrollingContainer.enableScrolling(false);
		}
		
		// Both containers are emptied, so only the new section's view remains.
		this.scrollingContainer.removeAllViews();
		this.nonscrollingContainer.removeAllViews();
		
		
		if (!editor.requiresScroll()) {			
			// load may already attach its view to the container, so the view is added only when it
			// is not yet a child; this keeps it from being added twice.
			lastContainedView = editor.load(this.nonscrollingContainer,this, 
											this.survey, section);
			
			if(this.nonscrollingContainer.indexOfChild(lastContainedView) == -1)							
				this.nonscrollingContainer.addView(lastContainedView);							
			
			this.scrollingContainer.setVisibility(View.GONE);
			this.nonscrollingContainer.setVisibility(View.VISIBLE);
		} else {
			lastContainedView = editor.load(this.scrollingContainer,this,
											this.survey, section);
			
			if(this.scrollingContainer.indexOfChild(lastContainedView) == -1)
				this.scrollingContainer.addView(lastContainedView);
			
			this.scrollingContainer.resetNeedSurgery();
			this.scrollingContainer.setVisibility(View.VISIBLE);
			this.nonscrollingContainer.setVisibility(View.GONE);
			
		}

		// The photo button is wired only when the loaded view contains one. Only the ethnography
		// editor's view holds it, and that editor receives the IMAGE_CAPTURED result.
		Button btnTakePhoto = (Button) lastContainedView.findViewById(R.id.takePhotoBtn);
		if (btnTakePhoto != null) {
			btnTakePhoto.setOnClickListener(this.clickListener);			
			this.ethnoEditor = (EthnographyQuestion) editor;
		}
		return editor;
	}

	

	private boolean isFirst() {
		return this.currentSectionIndex == 0;
	}

	/**
	 * True on the final section, where Next starts the final submit instead of a partial one.
	 */
	private boolean isLast() {
		return currentSectionIndex == survey.getSections().size() - 1;
	}

	/**
	 * Handles only the first press of Back, ignoring repeats. If the editor's goingBack returns
	 * false, the key is consumed and the section stays. Otherwise the screen moves to the previous
	 * section, or on the first section falls through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			
			if(this.currentEditor.goingBack())// if the current editor still has something to back out of, do not go back to the previous section.
			{			
				if (!isFirst()) {
					int prvSectionIndex = getPrevQuestionIndex(currentSectionIndex);
					Section np = survey.getSections().get(prvSectionIndex);
					showUIForSection(prvSectionIndex, false);		
					return true;
				}
			}
			else
			{
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Pops the most recent history entry; with an empty history it falls back to curIndex - 1, so
	 * 4 gives 3.
	 */
	public int getPrevQuestionIndex(int curIndex){
		int res = 0;
		if(questionIndexHistroy.size()>0)
		{				
			res = questionIndexHistroy.pop();
		}
		else
		{
			res = curIndex - 1;
		}
		
		return res;
	} 
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// store where we are with regards to the survey logic so we can restore
		// later
		outState.putInt("currentSectionIndex", this.currentSectionIndex);
		// The start time is saved along with the index, so that onCreate can restore both.
		outState.putLong("surveyStartedAtMili", this.surveyStartedAtMili);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A new location service is created and registered on every resume, and onPause
		// unregisters it.
		this.locationService = new LocationService(this);
		this.locationService.registerForLocationUpdate();
		
		// Tells the running submit task whether the activity is active again.
		if (this.asyncTask != null) {
			this.asyncTask.setIsActive(isActive);
		}
		
		//Start Background Location Service
		LocationReceiver.startService(this, this,  false);
		
		// A player is fetched on every resume; startAudio and the other audio methods use it, and
		// onPause stops it.
		audioPlayerTask = AudioPlayer.getPlayer(this);		
	}
	
	private AudioPlayer audioPlayerTask;
	
	/**
	 * Delegates to the player obtained in onResume. A second tap before the first playback has
	 * started finds the player's task already running, and is ignored.
	 */
	public void startAudio(String paths)
	{
		if (audioPlayerTask.getStatus() == AsyncTask.Status.PENDING)
			audioPlayerTask.execute(paths);
	}
	
	public boolean isAudioStarted(){
		return audioPlayerTask.isAudioStarted();
	}
		
	public void pauseAudio()
	{
		audioPlayerTask.pause();
	}
	public void resumeAudio()
	{
		audioPlayerTask.resume();
	}
	public void stopAudio()
	{
		audioPlayerTask.stop();
	}
	public void setAudioPath(String paths)
	{
		audioPlayerTask.setAudioPath(paths);
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.locationService.unregisterLocationUpdate();
		if (this.asyncTask != null) {
			this.asyncTask.setIsActive(isActive);
		}

		// Writes the survey back under its key while the activity lives on, so a recreated
		// instance gets the current answers; when the activity is finishing, the entry is removed
		// instead.
		String key = this.getIntent().getExtras().getString(Constants.SURVEY_INTENT_PARAM_KEY);
		// The JUnit assertion throws AssertionFailedError when the key is null or empty.
		Assert.assertEquals(false, Utils.stringIsNullOrEmpty(key));
		if (!Utils.stringIsNullOrEmpty(key)) {
			if (!this.isFinishing()) {
				WelneBex.setIntentParameter(key, this.survey);		
			} else
				WelneBex.removeIntentParameter(key);
		}
		
		// Audio is stopped every time the screen pauses.
		audioPlayerTask.stop();
	}

	/*
	 * submit survey async task notification if the task has completed we should
	 * not start again.
	 */
	public void asyncTaskCompleted(Object sender, Void result, boolean hadError) {
		// Only the final submit counts here; partial submits report to this listener too, but they
		// are a different sender. On error, asyncTask is cleared so that save can start it again.
		if (sender.equals(this.asyncTask)) {
			if (!hadError) {
				this.setResult(RESULT_OK);
				this.finish();
			}
			this.asyncTask = null;
		}		
	}

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are routed by request code, and any result other than RESULT_OK leaves the
		// editors unchanged.
		switch(requestCode)
		{
			case PICK_FILE:
				if(resultCode==RESULT_OK && this.uploadEditor != null)
				{
					this.uploadEditor.parseData(data, PICK_FILE);					
				}
				break;
			case TAKE_PICTURE:
				if(resultCode==RESULT_OK && this.uploadEditor != null)
				{
					this.uploadEditor.parseData(data, TAKE_PICTURE);
				}
				break;
			case IMAGE_CAPTURED:
				if (resultCode == RESULT_OK) {

					this.getContentResolver().notifyChange(this.photoURI, null);
					try {
						// The full image is decoded and scaled to 320 by 480; then the original
						// bitmap is recycled and the file deleted, so only the scaled copy
						// remains.
						Bitmap bitmap = MediaStore.Images.Media
								.getBitmap(this.getContentResolver(), photoURI);
						Bitmap bitmapScaled = Bitmap.createScaledBitmap(
								bitmap, 320, 480, true);

						bitmap.recycle();

						File photoFile = new File(this.photoURI.getPath());
						if (photoFile.exists())
							photoFile.delete();

						((ImageView) findViewById(R.id.previewImgVw))
								.setImageBitmap(bitmapScaled);

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// PNG is lossless, so the quality argument of 100 has no effect.
						bitmapScaled.compress(
								Bitmap.CompressFormat.PNG,
								100, baos);					
						// Base64.DEFAULT inserts line breaks into the output.
						String imageB64 = Base64.encodeToString(
								baos.toByteArray(), Base64.DEFAULT);

						
						// The Base64 PNG goes to the ethnography editor whose view wired up the
						// photo button.
						this.ethnoEditor.setBase64Photo(imageB64);

					} catch (Exception e) {
						// Any failure while reading, scaling or encoding the photo is shown as a
						// toast and logged.
						Toast.makeText(this, R.string.question_ethno_photo_err, Toast.LENGTH_SHORT)
								.show();
						Log.e(TAG, e.toString());
					}

				}
				break;
			default:
				break;
				
		}
		
		// The base class is called for every request code, after the cases above.
		super.onActivityResult(requestCode, resultCode, data);
	}



	@Override
	public void onLocationUpdate(Location location, boolean hasBeenStrongFix) {
		// The location is kept for save, and the background receiver started in onResume is
		// stopped.
		this.receivedLocation = location;
		LocationReceiver.stopService();	
	}

	@Override
	public void onFirstFixCancelled() {
		
	}
	

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);	
		// Only the discrete-choice editor rebuilds its view on a configuration change; other
		// editors keep their current layout.
		if(DescreteChoiceQuestion.class.isInstance(this.currentEditor))
		{					
			((DescreteChoiceQuestion)currentEditor).reLoad();
		}
	}
}
